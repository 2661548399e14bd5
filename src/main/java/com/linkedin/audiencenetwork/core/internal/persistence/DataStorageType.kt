/*
 * Lists the two storage backends that a stored key can be recorded in.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

internal enum class DataStorageType {
    SHARED_PREFERENCES,
    FILE
}

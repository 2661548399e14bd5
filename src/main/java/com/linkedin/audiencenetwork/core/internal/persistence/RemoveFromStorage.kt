package com.linkedin.audiencenetwork.core.internal.persistence

// Removes the key from the storage backend it was recorded in.
internal suspend fun KeyValueStoreImpl.removeFromStorage(storage: DataStorageType, key: String): Boolean =
    when (storage) {
        // An exhaustive when means a new DataStorageType constant needs a branch here.
        DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
        DataStorageType.FILE -> fileStorage.remove(key)
    }

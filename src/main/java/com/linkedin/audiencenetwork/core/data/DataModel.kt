package com.linkedin.audiencenetwork.core.data

/**
 * Marks the classes the SDK stores and receives as serialized data.
 */
interface DataModel

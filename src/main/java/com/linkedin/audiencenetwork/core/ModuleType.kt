package com.linkedin.audiencenetwork.core

/**
 * Qualifier naming which of several same-typed values a constructor parameter takes.
 */
annotation class ModuleType(val value: String)

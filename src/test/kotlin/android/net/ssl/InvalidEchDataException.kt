package android.net.ssl

/**
 * Stands in for an Android 16 class that Robolectric's SDK 35 jar lacks: OkHttp's Android platform
 * names it in a catch clause, and the JVM's verifier loads every caught type before any SDK check.
 */
class InvalidEchDataException : Exception()

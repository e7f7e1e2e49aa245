package im.arena.streaming

enum class Environment {
    PRODUCTION;

    /** The cache server's URL, set by the system property `arena.cache.url`. */
    val cacheUrl: String
        get() = System.getProperty("arena.cache.url", "http://localhost:8080")
}

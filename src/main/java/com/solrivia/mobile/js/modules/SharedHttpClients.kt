package com.solrivia.mobile.js.modules

import com.solrivia.mobile.IS_DEBUG
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 进程级共享 HttpClient 池，按用途分桶（日志上报 / ORTB 预取），各桶各持一个 client，生命周期为整个应用进程。
 *
 * 不提供 close()。
 */
object SharedHttpClients {

    /** HTTP 请求的默认超时时间（毫秒） */
    const val DEFAULT_TIMEOUT_MS = 60_000L

    /** 日志上报使用的连接池键 */
    const val POOL_LOG = "log"

    /** ORTB 预取使用的连接池键 */
    const val POOL_ORTB = "ortb"

    /** 用于预热 ORTB 连接的 URL */
    const val ORTB_WARMUP_URL = "https://ortb.sdk.example/"

    /** 默认 HTTP 超时（毫秒），可通过 [setDefaultTimeoutForTest] 在测试中覆盖 */
    private var defaultTimeoutMillis = DEFAULT_TIMEOUT_MS

    /**
     * Guards clients, since get runs concurrently from callers and from warm-up coroutines on IO
     * threads.
     */
    private val mutex = Mutex()
    private val clients = mutableMapOf<String, HttpClient>()

    /**
     * client 工厂，测试可替换以注入 mock engine。默认生产环境构造带完整配置的 HttpClient。
     */
    private var factory: () -> HttpClient = ::defaultClient

    /**
     * This scope is never cancelled, and SupervisorJob keeps one failed warm-up from stopping
     * later ones.
     */
    private val warmUpScope = CoroutineScope(Dispatchers.IO + CoroutineName("SharedHttpClientsWarmUp") + SupervisorJob())

    /**
     * 获取指定连接池的共享 HttpClient，不存在则按需创建后缓存。
     *
     * @param poolKey 连接池键，取值为 [POOL_LOG] 或 [POOL_ORTB]
     * @return 共享的 HttpClient 实例
     */
    suspend fun get(poolKey: String): HttpClient = mutex.withLock {
        // factory runs at most once per key, and the cached client outlives later factory or
        // timeout changes. Any key string is accepted and gets its own client.
        clients.getOrPut(poolKey) { factory() }
    }

    /**
     * 对指定 [url] 发起轻量 HEAD 请求以预热 [poolKey] 对应连接池的实际连接（TLS 握手与连接池填充）。
     *
     * fire-and-forget：内部捕获所有异常，失败不影响调用方，也不改变池内 client 的复用语义。
     *
     * @param poolKey 连接池键，取值为 [POOL_LOG] 或 [POOL_ORTB]
     * @param url 用于预热的目标地址
     */
    fun warmUp(poolKey: String, url: String) {
        warmUpScope.launch {
            runCatching {
                val client = get(poolKey)
                val target = HttpRequestBuilder().apply {
                    url(url)
                    method = HttpMethod.Head
                }
                // The response is dropped; the request serves only to open a connection in that
                // client's pool.
                HttpStatement(target, client).execute()
            }
        }
    }

    /**
     * 构造生产用 HttpClient 实例，启用 gzip 内容编码 + debug 日志
     */
    private fun defaultClient(): HttpClient = HttpClient { applyConfig(this) }

    /**
     * 集中的 client 配置函数，供工厂默认实现复用。
     *
     * @param config 待配置的 HttpClientConfig
     */
    fun applyConfig(config: HttpClientConfig<*>) {
        config.install(ContentEncoding) { gzip() }
        // Full request and response logging is installed only in debug builds.
        if (IS_DEBUG) {
            config.install(Logging) {
                this.logger = Logger.SIMPLE
                this.level = LogLevel.ALL
            }
        }
        config.install(HttpTimeout) {
            // The timeout is read only while a client is built, so setDefaultTimeoutForTest must
            // run before the first get for a pool.
            this.requestTimeoutMillis = defaultTimeoutMillis
            this.connectTimeoutMillis = defaultTimeoutMillis
            this.socketTimeoutMillis = defaultTimeoutMillis
        }
    }

    /**
     * 测试钩子：替换 client 工厂以注入带 mock engine 的 client。
     * 正式逻辑路径不调用。
     */
    internal fun setFactoryForTest(f: () -> HttpClient) {
        factory = f
    }

    /**
     * 测试钩子：覆盖默认超时以便超时场景可快速触发。
     * 正式逻辑路径不调用。
     */
    internal fun setDefaultTimeoutForTest(ms: Long) {
        defaultTimeoutMillis = ms
    }

    /**
     * 测试钩子：关闭已有 client、清空缓存并恢复默认 factory。
     * 正式逻辑路径不调用。
     */
    internal fun resetForTest() {
        // Closed clients are removed so the next get builds fresh ones through the restored
        // factory.
        clients.values.forEach { it.close() }
        clients.clear()
        factory = ::defaultClient
        defaultTimeoutMillis = DEFAULT_TIMEOUT_MS
    }
}

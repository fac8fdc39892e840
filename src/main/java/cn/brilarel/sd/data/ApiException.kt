package cn.brilarel.sd.data

/** API 异常：携带 HTTP 状态码、服务端错误码与原始响应体。 */
class ApiException(val status: Int, val code: String, message: String, val body: String? = null) : Exception(message)

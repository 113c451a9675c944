/*
 * Sends a base64 image to a chat-completions endpoint as a vision request and turns the model's
 * reply into a structured purchase-invoice result. extractItems builds the JSON body from the
 * extraction prompt and a data-URL image, then posts it through the shared client. It passes a 2xx
 * body to parseItems, which reads choices[0].message.content, strips code fences, and accepts
 * either an object or a bare item array. Failures come back as an OcrResponse with success false
 * rather than as exceptions, and close releases the client after the last call.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * OCR Proxy Service — receives base64 image from client, calls AI vision API server-side.
 */
class OcrProxyService {

    /**
     * One client instance serves every extractItems call. A timeout raises an exception that
     * extractItems catches and reports as a failed result.
     */
    private val httpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            // These settings only affect bodies the client serializes itself, because the reply is
            // read as text and parsed in parseItems with separate Json instances.
            json(Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true })
        }
        install(HttpTimeout) {
            connectTimeoutMillis = 30_000
            requestTimeoutMillis = 120_000
            socketTimeoutMillis = 120_000
        }
    }

    /**
     * Only image is required here; email and mediaType fall back to their defaults when the keys
     * are absent.
     */
    @Serializable
    data class OcrRequest(
        val image: String,       // base64-encoded image
        val email: String? = null,
        val mediaType: String = "image/jpeg"
    )

    @Serializable
    data class OcrConfigListRequest(
        val rows: List<OcrConfigRowRequest> = emptyList()
    )
    /**
     * Every field is nullable with a default, so a row missing any key still decodes. The model
     * and endpoint defaults match those of extractItems.
     */
    @Serializable
    data class OcrConfigRowRequest(
        val id: String? = null,
        val apiKey: String? = null,
        val model: String? = "mimo-v2.5-free",
        val providers: String? = "Opencode Zen",
        val baseUrl: String? = "https://opencode.ai/zen/v1/chat/completions",
        val isActive: Boolean? = true
    )
    /**
     * Defaults let partial items decode, so {"nama":"X"} yields barcode null, qty 0.0 and
     * hargaSatuan 0.0.
     */
    @Serializable
    data class OcrItemResponse(
        val barcode: String? = null,
        val nama: String = "",
        val qty: Double = 0.0,
        val hargaSatuan: Double = 0.0
    )

    /**
     * On success, noNota and supplier may still be null and items may be empty when the model's
     * content could not be parsed. The error field is set only on failure paths.
     */
    @Serializable
    data class OcrResponse(
        val success: Boolean,
        val noNota: String? = null,
        val supplier: String? = null,
        val items: List<OcrItemResponse> = emptyList(),
        val error: String? = null
    )

    suspend fun extractItems(
        imageBase64: String,
        apiKey: String,
        model: String = "mimo-v2.5-free",
        providers: List<String> = listOf("Opencode Zen"),
        baseUrl: String = "https://opencode.ai/zen/v1/chat/completions",
        mediaType: String = "image/jpeg"
    ): OcrResponse {
        /**
         * The try covers body building, the network call and the outer JSON parse. Any exception
         * becomes a failed result carrying its message, or "Unknown error" when the message is
         * null.
         */
        return try {
            // Guard: if model is empty, fall back to default
            val effectiveModel = model.ifBlank { "mimo-v2.5-free" }

            // One user message carries the prompt text and then the image. For example, mediaType
            // image/png gives the URL "data:image/png;base64,<imageBase64>".
            val body = buildJsonObject {
                put("model", effectiveModel)
                putJsonArray("messages") {
                    addJsonObject {
                        put("role", "user")
                        putJsonArray("content") {
                            addJsonObject {
                                put("type", "text")
                                put("text", OCR_SYSTEM_PROMPT)
                            }
                            addJsonObject {
                                put("type", "image_url")
                                putJsonObject("image_url") {
                                    put("url", "data:$mediaType;base64,$imageBase64")
                                }
                            }
                        }
                    }
                }
                put("max_tokens", 4096)
                put("temperature", 0.0)
                // The json_object format matches the prompt, which asks for an object with noNota,
                // supplier and items.
                put("response_format", JsonObject(mapOf("type" to JsonPrimitive("json_object"))))
                // "providers" is accepted but not sent upstream
            }

            // baseUrl is used as the complete endpoint, so it must already include the completions
            // path. apiKey goes out as a bearer token.
            val response = httpClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                headers {
                    append("Authorization", "Bearer $apiKey")
                    append("HTTP-Referer", "https://pos-vendor.example")
                    append("X-Title", "KeikoPOS Server OCR")
                }
                setBody(body)
            }

            // A non-2xx response is read once: up to 800 characters are logged and at most 200 are
            // returned in the error. The return leaves the function directly.
            if (response.status.value !in 200..299) {
                val upstreamBody = response.bodyAsText()
                // Log upstream error detail server-side
                println("[OcrProxy] Upstream error ${response.status.value} for model=$effectiveModel baseUrl=$baseUrl")
                println("[OcrProxy] Upstream body: ${upstreamBody.take(800)}")
                return OcrResponse(success = false, error = "Upstream error ${response.status.value}: ${upstreamBody.take(200)}")
            }

            val responseText = response.bodyAsText()
            val (noNota, supplierVal, parsedItems) = parseItems(responseText)
            OcrResponse(success = true, noNota = noNota, supplier = supplierVal, items = parsedItems)
        } catch (e: Exception) {
            OcrResponse(success = false, error = e.message ?: "Unknown error")
        }
    }

    /**
     * Each structural miss yields the all-empty triple. The first parse sits outside the inner
     * try, so a non-JSON reply throws into extractItems and becomes success false.
     */
    private fun parseItems(responseBody: String): Triple<String?, String?, List<OcrItemResponse>> {
        // Items are decoded leniently, so an extra field from the model is ignored.
        val lenient = Json { ignoreUnknownKeys = true }
        val json = Json.parseToJsonElement(responseBody).jsonObject
        val choices = json["choices"]?.jsonArray ?: return Triple(null, null, emptyList())
        if (choices.isEmpty()) return Triple(null, null, emptyList())
        // Only the first choice is read; any further choices are ignored.
        val message = choices[0].jsonObject["message"]?.jsonObject ?: return Triple(null, null, emptyList())
        // If content is an array or object, jsonPrimitive throws, and the exception propagates to
        // extractItems.
        val content = message["content"]?.jsonPrimitive?.content ?: return Triple(null, null, emptyList())

        // Turns "```json\n{...}\n```" into "{...}". Trying the json prefix first keeps the word
        // json from being left behind.
        val cleaned = content.trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()

        // Errors here, including one malformed item, give an empty triple, yet extractItems still
        // reports success true.
        return try {
            val parsed = Json.parseToJsonElement(cleaned)
            when {
                parsed is JsonObject -> {
                    // Format objek: { "noNota": ..., "supplier": ..., "items": [...] }
                    val noNota = parsed["noNota"]?.jsonPrimitive?.contentOrNull
                    val supplier = parsed["supplier"]?.jsonPrimitive?.contentOrNull
                    // This decoder has no value coercion, so an explicit null qty fails the whole
                    // list and the reply ends up with no items.
                    val items = parsed["items"]?.jsonArray?.let { arr ->
                        lenient.decodeFromJsonElement(ListSerializer(OcrItemResponse.serializer()), arr)
                    } ?: emptyList()
                    Triple(noNota, supplier, items)
                }
                // A bare array carries no invoice number or supplier, so both stay null.
                parsed is JsonArray -> {
                    // Format array: [{ barcode, nama, qty, hargaSatuan }]
                    Triple(null, null, lenient.decodeFromJsonElement(ListSerializer(OcrItemResponse.serializer()), parsed))
                }
                else -> Triple(null, null, emptyList())
            }
        } catch (e: Exception) {
            Triple(null, null, emptyList())
        }
    }

    /**
     * The client is never recreated, so call this only after the last extractItems.
     */
    fun close() {
        httpClient.close()
    }

    companion object {
        /**
         * Sent as the text part of the message. Its field names match those read by parseItems and
         * OcrItemResponse, and the raw string keeps its leading and trailing newlines.
         */
        const val OCR_SYSTEM_PROMPT = """
Anda adalah OCR data extractor untuk faktur pembelian Indonesia.
TUGAS: Ekstrak SEMUA item barang dari gambar faktur, kembalikan JSON object.
FIELD: noNota (nomor faktur/invoice supplier, null jika tidak ada), supplier (nama perusahaan supplier/penjual, null jika tidak ada), items (array).
SETIAP ITEM: barcode (string|null), nama, qty (number), hargaSatuan (number).
ATURAN: Baca setiap baris. Harga dalam Rupiah. Abaikan header/total. Nama supplier di bagian atas faktur.
Keluarkan HANYA JSON, tanpa teks lain.
"""
    }
}

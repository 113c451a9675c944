/*
 * Drives the OCR, activation lookup and WhatsApp proxy endpoints through serverTest, with
 * Gateway.url as both the model endpoint and the WhatsApp gateway. The OCR test stores configs,
 * then checks the fields extracted from a base64 text invoice.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals

class GatewayTest {
    @Test
    fun ocrConfigAndExtract() = serverTest {
        val token = signUp("a@toko.id", "0811")
        // Two header lines and two ;-separated item lines; the second item leaves the first field
        // empty and uses a decimal quantity.
        val invoice = "noNota: INV-7\nsupplier: PT Maju\n899;Beras 5kg;2;65000;sak\n;Gula;1.5;14000\n"
        val extract = """{"email":"a@toko.id","image":"${Base64.getEncoder().encodeToString(invoice.toByteArray())}"}"""
        // Extraction before any config is stored is refused.
        post("/api/Ocr/extract", extract, token).expect(HttpStatusCode.BadRequest)

        // The first config points at a wrong path, yet extraction below succeeds, so the test
        // expects the next config to be tried when one fails.
        val configs = """{"rows":[{"id":"a","apiKey":"k1","baseUrl":"${Gateway.url}/salah"},
            {"id":"b","apiKey":"k2","baseUrl":"${Gateway.url}/v1/chat/completions"}]}"""
        post("/api/Ocr/config?email=a@toko.id", configs).expect(HttpStatusCode.Unauthorized)
        post("/api/Ocr/config?email=a@toko.id", configs, token).expect(HttpStatusCode.OK)

        post("/api/Ocr/extract", extract).expect(HttpStatusCode.Unauthorized)
        val result = post("/api/Ocr/extract", extract, token).expect(HttpStatusCode.OK).json()
        assertEquals("true", result["success"].text)
        assertEquals("INV-7", result["noNota"].text)
        assertEquals("PT Maju", result["supplier"].text)
        assertEquals(2, result["items"].size) // the unit the first item adds is ignored
        // The unit price comes back as a decimal number.
        assertEquals("65000.0", result["items"][0]["hargaSatuan"].text)
    }

    @Test
    fun activationLookup() = serverTest {
        get("/api/activation/lookup").expect(HttpStatusCode.BadRequest)
        get("/api/activation/lookup?code=BARU").expect(HttpStatusCode.NotFound)
        val token = signUp("a@toko.id", "0811")
        post("/api/Auth/update-subscription", """{"email":"a@toko.id","promoCode":"PROMO1"}""", token)
        // A promo code already spent on a subscription is reported as used rather than as unknown.
        assertEquals("Kode promo sudah digunakan", get("/api/activation/lookup?code=PROMO1").expect(HttpStatusCode.OK).json()["error"].text)
    }

    @Test
    fun whatsappProxies() = serverTest {
        val token = signUp("a@toko.id", "0811")
        // A message without its text, or an OTP without a phone, is refused.
        post("/api/whatsapp/message", """{"email":"a@toko.id","phone":"0812"}""", token).expect(HttpStatusCode.BadRequest)
        post("/api/whatsapp/otp", """{"otp":"123456"}""").expect(HttpStatusCode.BadRequest)
        val message = """{"email":"a@toko.id","phone":"0812","message":"Halo"}"""
        post("/api/whatsapp/message", message).expect(HttpStatusCode.Unauthorized)
        val answer = post("/api/whatsapp/message", message, token).expect(HttpStatusCode.OK).json()
        assertEquals("true", answer["success"].text)
        assertEquals("Halo", Gateway.lastMessage()["message"].text)
        // The OTP proxy answers without a token and passes the code on unchanged.
        post("/api/whatsapp/otp", """{"phone":"0812","otp":"123456"}""").expect(HttpStatusCode.OK)
        assertEquals("123456", Gateway.lastMessage()["otp"].text)
    }
}

/*
 * Drives the account endpoints through serverTest: OTP sign-up, master login, password reset,
 * subscription and license, renewal reminders, the admin and UsersMaster listings, and tenant
 * register, profile and deactivate. Codes the server sends are read back from
 * Gateway.lastMessage(), and the token from signUp goes as the last argument of post or send for
 * the routes that demand one. Most tests make a request in a refused form and then in the accepted
 * form, checking the status each time.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.client.statement.bodyAsText
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AccountTest {
    @Test
    fun healthAndRoot() = serverTest {
        assertEquals("KeikoPOS Ktor Server is running", get("/").bodyAsText())
        // The health body is parsed as JSON and its status field must read "ok".
        assertEquals("ok", get("/api/health").expect(HttpStatusCode.OK).json()["status"].text)
    }

    @Test
    fun signUpWithOtp() = serverTest {
        post("/api/Auth/send-otp", """{"email":"a@toko.id","phone":"0811"}""").expect(HttpStatusCode.OK)
        val otp = Gateway.lastMessage()["otp"].text
        // Prefixing "x" makes the code wrong, and the next line shows that the failed try left the
        // real code usable.
        post("/api/Auth/verify-otp", """{"email":"a@toko.id","otp":"x$otp"}""").expect(HttpStatusCode.BadRequest)
        post("/api/Auth/verify-otp", """{"email":"a@toko.id","otp":"$otp"}""").expect(HttpStatusCode.OK)
        // verified above, so the registration needs no code
        post("/api/Auth/register-with-otp", """{"email":"a@toko.id","nama":"Ani","password":"pw"}""").expect(HttpStatusCode.OK)
        // An email that was never verified, sent with a wrong code, is refused.
        post("/api/Auth/register-with-otp", """{"email":"b@toko.id","otp":"123","nama":"B","password":"pw"}""").expect(HttpStatusCode.BadRequest)
        // A new account gets jenis "Small".
        assertEquals("Small", get("/api/Auth/Email/a@toko.id").expect(HttpStatusCode.OK).json()["jenis"].text)
        get("/api/Auth/Email/none@toko.id").expect(HttpStatusCode.NotFound)
        // lastVersion 0 returns the single account, while a version a second in the future returns
        // none, matching the "timestamp > ?" filter in getUsersAfter.
        assertEquals(1, get("/api/Auth/Sync?lastVersion=0").json().size)
        assertEquals(0, get("/api/Auth/Sync?lastVersion=${System.currentTimeMillis() + 1000}").json().size)

        post("/api/Auth/send-otp", """{"email":"a@toko.id","phone":"0811"}""")
        val again = Gateway.lastMessage()["otp"].text
        // A fresh, valid code is not enough when the email is already registered.
        post("/api/Auth/register-with-otp", """{"email":"a@toko.id","otp":"$again","nama":"Ani","password":"pw"}""").expect(HttpStatusCode.Conflict)
    }

    @Test
    fun loginMaster() = serverTest {
        val token = signUp("a@toko.id", "0811")
        assertTrue(verifyAuthToken(token, "a@toko.id"))
        // Login works by phone with password "rahasia", so signUp registers that phone and
        // password.
        post("/api/Auth/login-master", """{"phone":"0811","password":"rahasia"}""").expect(HttpStatusCode.OK)
        post("/api/Auth/login-master", """{"email":"a@toko.id","password":"salah"}""").expect(HttpStatusCode.Unauthorized)
    }

    @Test
    fun passwordReset() = serverTest {
        signUp("a@toko.id", "0811")
        post("/api/Auth/reset-password-request", """{"email":"none@toko.id"}""").expect(HttpStatusCode.NotFound)
        post("/api/Auth/reset-password-request", """{"email":"a@toko.id"}""").expect(HttpStatusCode.OK)
        val otp = Gateway.lastMessage()["otp"].text
        // Prefixing "0" turns the code into a wrong one.
        post("/api/Auth/reset-password", """{"email":"a@toko.id","otp":"0$otp","password":"baru"}""").expect(HttpStatusCode.BadRequest)
        post("/api/Auth/reset-password", """{"email":"a@toko.id","otp":"$otp","password":"baru"}""").expect(HttpStatusCode.OK)
        // After the reset the old password is refused and only the new one logs in.
        post("/api/Auth/login-master", """{"email":"a@toko.id","password":"rahasia"}""").expect(HttpStatusCode.Unauthorized)
        post("/api/Auth/login-master", """{"email":"a@toko.id","password":"baru"}""").expect(HttpStatusCode.OK)
    }

    @Test
    fun subscriptionAndLicense() = serverTest {
        val token = signUp("a@toko.id", "0811")
        val body = """{"email":"a@toko.id","promoCode":"PROMO1"}"""
        // The same body is refused without a token, then refused with a token but no promoCode,
        // then accepted, then refused as a duplicate.
        post("/api/Auth/update-subscription", body).expect(HttpStatusCode.Unauthorized)
        post("/api/Auth/update-subscription", """{"email":"a@toko.id"}""", token).expect(HttpStatusCode.BadRequest)
        post("/api/Auth/update-subscription", body, token).expect(HttpStatusCode.OK)
        post("/api/Auth/update-subscription", body, token).expect(HttpStatusCode.Conflict)
        val license = post("/api/Auth/refresh-license", """{"email":"a@toko.id"}""", token).expect(HttpStatusCode.OK).json()
        assertEquals("Enterprise", license["jenis"].text)
        // PROMO1 makes the license Enterprise with a due date one year from today, not expired.
        assertEquals(LocalDate.now().plusYears(1).toString(), license["dueDate"].text)
        assertEquals("false", license["expired"].text)
        post("/api/Auth/refresh-license", """{"email":"a@toko.id"}""").expect(HttpStatusCode.Unauthorized)
    }

    @Test
    fun renewalExpiringAndReminders() = serverTest {
        signUp("a@toko.id", "0811") // due in 30 days
        // Due in 30 days falls outside a 7-day window but inside a 31-day one, as
        // RenewalService.expiring compares the due date with today plus days.
        assertEquals(0, get("/api/renewal/expiring?days=7").json().size)
        assertEquals("a@toko.id", get("/api/renewal/expiring?days=31").json()[0]["email"].text)
        // data[0] carries the number of reminders sent, here the one account.
        assertEquals("1", post("/api/renewal/remind?days=31").expect(HttpStatusCode.OK).json()["data"][0].text)
        assertEquals("0811", Gateway.lastMessage()["phone"].text)
        // The reminder goes to the account's phone and names its due date.
        assertTrue(Gateway.lastMessage()["message"].text.contains(LocalDate.now().plusDays(30).toString()))
    }

    @Test
    fun adminAccountsList() = serverTest {
        signUp("a@toko.id", "0811")
        post("/a@toko.id/register", """{"email":"a@toko.id","nama":"Cabang"}""").expect(HttpStatusCode.OK)
        val users = get("/api/admin/users").expect(HttpStatusCode.OK).json()
        // Each admin entry pairs the userMaster row with that account's tenants.
        assertEquals("a@toko.id", users[0]["userMaster"]["email"].text)
        assertEquals("Cabang", users[0]["tenants"][0]["nama"].text)
    }

    @Test
    fun usersMaster() = serverTest {
        val token = signUp("a@toko.id", "0811")
        get("/api/UsersMaster").expect(HttpStatusCode.BadRequest)
        post("/a@toko.id/register", """{"email":"a@toko.id","nama":"Cabang"}""")
        // The account is found by phone, together with its tenant registrations.
        val found = get("/api/UsersMaster?phone=0811").expect(HttpStatusCode.OK).json()
        assertEquals("a@toko.id", found["userMaster"]["email"].text)
        assertEquals("Cabang", found["tenants"][0]["nama"].text)
        post("/api/UsersMaster", """{"success":true,"message":"x"}""").expect(HttpStatusCode.OK)
        // Deleting needs an email, then a token, and afterwards the account is gone.
        send(io.ktor.http.HttpMethod.Delete, "/api/UsersMaster").expect(HttpStatusCode.BadRequest)
        send(io.ktor.http.HttpMethod.Delete, "/api/UsersMaster?email=a@toko.id").expect(HttpStatusCode.Unauthorized)
        send(io.ktor.http.HttpMethod.Delete, "/api/UsersMaster?email=a@toko.id", token = token).expect(HttpStatusCode.OK)
        get("/api/UsersMaster?email=a@toko.id").expect(HttpStatusCode.NotFound)
    }

    @Test
    fun tenantRegisterProfileDeactivate() = serverTest {
        // An email without an account can neither register a tenant nor show a profile.
        post("/x@toko.id/register", """{"email":"x@toko.id","nama":"C"}""").expect(HttpStatusCode.BadRequest)
        get("/x@toko.id/profile").expect(HttpStatusCode.NotFound)
        val token = signUp("a@toko.id", "0811")
        // A body email that differs from the path email is refused.
        post("/a@toko.id/register", """{"email":"b@toko.id","nama":"C"}""").expect(HttpStatusCode.BadRequest)
        post("/a@toko.id/register", """{"email":"a@toko.id","nama":"Cabang","type":"Medium"}""").expect(HttpStatusCode.OK)
        val profile = get("/a@toko.id/profile").expect(HttpStatusCode.OK).json()["data"][0]
        // The requested type "Medium" is stored and the tenant starts active.
        assertEquals("Medium", profile["type"].text)
        assertEquals("1", profile["isActive"].text)
        // An unknown tenant name is refused, and deactivation needs the token.
        post("/a@toko.id/deactivate", """{"nama":"Lain"}""", token).expect(HttpStatusCode.BadRequest)
        post("/a@toko.id/deactivate", """{"nama":"Cabang"}""").expect(HttpStatusCode.Unauthorized)
        post("/a@toko.id/deactivate", """{"nama":"Cabang"}""", token).expect(HttpStatusCode.OK)
        // The deactivated tenant is still listed, with isActive 0.
        assertEquals("0", get("/a@toko.id/profile").json()["data"][0]["isActive"].text)
    }
}

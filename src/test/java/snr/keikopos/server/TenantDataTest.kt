package snr.keikopos.server

import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.io.File
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonArray

class TenantDataTest {
    /**
     * A null email leaves out the query string altogether.
     */
    private suspend fun Api.upload(email: String?, bytes: ByteArray, token: String? = null) =
        client.submitFormWithBinaryData("/api/upload-database" + (email?.let { "?email=$it" } ?: ""), formData {
            append("file", bytes, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"keikopos.db\"") })
        }) { token?.let { header(HttpHeaders.Authorization, "Bearer $it") } }

    @Test
    fun databaseUpload() = serverTest {
        val token = signUp("a@toko.id", "0811")
        // The tenant folder name follows RegistryService.tenantFile, with "@" and "." replaced by
        // "_".
        val folder = File(dataDir, "a_toko_id")
        val fresh = File.createTempFile("upload", ".db")
        // The upload is a minimal SQLite file holding one barang table with a single row.
        DriverManager.getConnection("jdbc:sqlite:$fresh").use { it.createStatement().execute("CREATE TABLE barang (id TEXT PRIMARY KEY, kode TEXT, nama TEXT, harga REAL, version INTEGER)") }
        DriverManager.getConnection("jdbc:sqlite:$fresh").use { it.createStatement().execute("INSERT INTO barang VALUES ('1', 'BR1', 'Beras', 1.0, 1)") }

        // A missing email, an empty file and a non-SQLite file are refused, then a valid file
        // without a token.
        upload(null, fresh.readBytes()).expect(HttpStatusCode.BadRequest)
        upload("a@toko.id", ByteArray(0), token).expect(HttpStatusCode.BadRequest)
        upload("a@toko.id", "bukan database sqlite sama sekali".repeat(50).toByteArray(), token).expect(HttpStatusCode.BadRequest)
        upload("a@toko.id", fresh.readBytes()).expect(HttpStatusCode.Unauthorized)
        // The refused uploads left the live file alone, so the Owner role written at sign-up is
        // still there.
        assertEquals("Owner", get("/a@toko.id/HakAkses").json()[0]["nama"].text) // the live file as it was

        upload("a@toko.id", fresh.readBytes(), token).expect(HttpStatusCode.OK)
        // Once accepted, the uploaded rows are served.
        assertEquals("Beras", get("/a@toko.id/Barang").json()[0]["nama"].text)
        // A keikopos_backup_ file is left in the tenant folder.
        assertTrue(folder.list()!!.any { it.startsWith("keikopos_backup_") })
    }

    @Test
    fun entitySyncWithToken() = serverTest {
        val token = signUp("a@toko.id", "0811")
        val now = System.currentTimeMillis()
        post("/a@toko.id/KasMasuk", """{"id":"k1","tanggal":$now,"jumlah":1000}""")
        // The second row is dated 90 days back, at 86,400,000 ms a day.
        post("/a@toko.id/KasMasuk", """{"id":"k0","tanggal":${now - 90 * 86_400_000L},"jumlah":5}""")
        val synced = get("/a@toko.id/kasmasuk/Sync?lastVersion=0", token).expect(HttpStatusCode.OK).json()
        // The default Sync leaves out the 90-day-old row, and maxAgeDays=120 brings it back.
        assertEquals(listOf("k1"), synced.jsonArray.map { it["id"].text })
        assertEquals(2, get("/a@toko.id/kasmasuk/Sync?lastVersion=0&maxAgeDays=120", token).json().size)
        val version = synced[0]["version"].text
        // Passing the newest returned version as lastVersion returns nothing.
        assertEquals(0, get("/a@toko.id/kasmasuk/Sync?lastVersion=$version", token).json().size)
        post("/a@toko.id/Supplier", """{"id":"s1","kode":"S1","nama":"Sumber"}""")
        assertEquals("Sumber", get("/a@toko.id/supplier/Sync", token).json()[0]["nama"].text)
        // An unknown entity name gives an empty list rather than an error.
        assertEquals(0, get("/a@toko.id/entah/Sync", token).json().size)
        get("/a@toko.id/kasmasuk/Sync").expect(HttpStatusCode.Unauthorized)
        get("/b@toko.id/kasmasuk/Sync", authToken("b@toko.id")).expect(HttpStatusCode.NotFound)
    }

    @Test
    fun dailyUsers() = serverTest {
        val token = signUp("a@toko.id", "0811")
        post("/a@toko.id/DailyUser", """{"id":"d1","tanggal":1,"namaUser":"kasir"}""").expect(HttpStatusCode.Unauthorized)
        // The client sends version 5, and the row read back carries a higher one, so the server
        // sets its own version.
        post("/a@toko.id/DailyUser", """{"id":"d1","tanggal":1,"namaUser":"kasir","version":5}""", token).expect(HttpStatusCode.OK)
        val rows = get("/a@toko.id/DailyUser?lastVersion=0", token).expect(HttpStatusCode.OK).json()
        assertEquals("kasir", rows[0]["namaUser"].text)
        assertTrue(rows[0]["version"].text.toLong() > 5)
        get("/a@toko.id/DailyUser").expect(HttpStatusCode.Unauthorized)
    }

    @Test
    fun deviceRegistrationAndLimits() = serverTest {
        val token = signUp("a@toko.id", "0811")
        post("/a@toko.id/BoundedDevice", """{"deviceId":"d1","hardwareId":"hw1"}""").expect(HttpStatusCode.Unauthorized)
        // The first device is accepted; a second one is refused and reports maxDevices 1, while
        // the bound device may register again.
        post("/a@toko.id/BoundedDevice", """{"deviceId":"d1","hardwareId":"hw1"}""", token).expect(HttpStatusCode.OK)
        val refused = post("/a@toko.id/BoundedDevice", """{"deviceId":"d2","hardwareId":"hw2"}""", token).expect(HttpStatusCode.Forbidden).json()
        assertEquals("1", refused["maxDevices"].text)
        post("/a@toko.id/BoundedDevice", """{"deviceId":"d1","hardwareId":"hw1"}""", token).expect(HttpStatusCode.OK)
        post("/a@toko.id/register", """{"email":"a@toko.id","nama":"Cabang","type":"Medium"}""")
        // After a Medium tenant is registered a new device is accepted, but not when its
        // hardwareId is already bound.
        post("/a@toko.id/BoundedDevice", """{"deviceId":"d3","hardwareId":"hw1"}""", token).expect(HttpStatusCode.Forbidden)
        post("/a@toko.id/BoundedDevice", """{"deviceId":"d3","hardwareId":"hw3"}""", token).expect(HttpStatusCode.OK)
        // An email without a tenant database gets 404 even with a valid token.
        post("/b@toko.id/BoundedDevice", """{"deviceId":"d1"}""", authToken("b@toko.id")).expect(HttpStatusCode.NotFound)
    }

    @Test
    fun masterDataGroups() = serverTest {
        signUp("a@toko.id", "0811")
        val t = "/a@toko.id"
        post("$t/Barang", """{"id":"1","kode":"BR1","nama":"Beras","harga":12000}""").expect(HttpStatusCode.OK)
        post("$t/Barang/Batch", """[{"id":"2","kode":"GL1","nama":"Gula"},{"id":"3","kode":"MN1","nama":"Minyak"}]""").expect(HttpStatusCode.OK)
        assertEquals(3, get("$t/Barang").json().size)
        // Pages count from 0: page 1 and page 2 of size 1 give rows 2 and 3.
        assertEquals(listOf("2", "3"), get("$t/Barang/Paged?page=1&size=1").json().jsonArray.map { it["id"].text } +
            get("$t/Barang/Paged?page=2&size=1").json()[0]["id"].text)
        assertEquals("Gula", get("$t/Barang/Filtered?q=GL").json()[0]["nama"].text)
        // Lowercase "gu" still matches Gula, and the count comes back as a bare JSON number.
        assertEquals("1", get("$t/Barang/Count?q=gu").json().text)
        assertEquals("3", get("$t/Barang/TotalCount").json().text)
        assertEquals("Minyak", get("$t/Barang/Kode/MN1").json()["nama"].text)
        get("$t/Barang/Kode/XX").expect(HttpStatusCode.NotFound)
        // Deleting a barang removes it, so the total drops from 3 to 2.
        delete("$t/Barang/3").expect(HttpStatusCode.OK)
        assertEquals("2", get("$t/Barang/TotalCount").json().text)

        post("$t/BarangVarian", """{"id":"v1","kode":"BR1-5","kodeBarang":"BR1","nama":"5 kg"}""").expect(HttpStatusCode.OK)
        assertEquals(1, get("$t/Barang/VList").json().size)
        assertEquals("5 kg", get("$t/Barang/VByKode/BR1-5").json()["nama"].text)
        assertEquals(1, get("$t/BarangVarian/Barang/BR1").json().size)
        post("$t/BarangMultiPrice/Batch", """[{"id":"m1","kodeBarang":"BR1","minQty":10,"harga":11000}]""")
        // GL1 has no multi-price rows, so the list is empty rather than 404.
        assertEquals(0, get("$t/BarangMultiPrice/Barang/GL1").json().size)
        post("$t/BarangUnit/Batch", """[{"id":"u1","kodeBarang":"BR1","satuan":"sak","barcode":"899","isi":25}]""")
        // The unit lookup takes kode as a query parameter.
        assertEquals("sak", get("$t/BarangUnit/ByKode?kode=BR1").json()[0]["satuan"].text)
        assertEquals("u1", get("$t/BarangUnit/ByBarcode?barcode=899").json()["id"].text)

        post("$t/Supplier/Batch", """[{"id":"s1","kode":"S1","nama":"Sumber"}]""").expect(HttpStatusCode.OK)
        // A supplier batch stores rows with isDirty 1.
        assertEquals("1", get("$t/Supplier/Kode/S1").json()["isDirty"].text)
        post("$t/Customer", """{"id":"c1","kode":"C1","nama":"Budi"}""")
        assertEquals("1", get("$t/Customer/Count?q=bud").json().text)
        post("$t/Users/Batch", """[{"id":"u1","nama":"A","isActive":1},{"id":"u2","nama":"B","isActive":0}]""")
        // Only the user with isActive 1 is listed.
        assertEquals(1, get("$t/Users/Active").json().size)
        post("$t/Stock", """{"id":"s1","kodeBarang":"BR1","kodeLokasi":"L1","qty":5}""")
        assertEquals(1, get("$t/Stock/Filtered?kodeBarang=BR1&kodeLokasi=L1").json().size)
        assertEquals(0, get("$t/Stock/Filtered?kodeBarang=BR1&kodeLokasi=L2").json().size)
        // The Owner permissions are the list signUp registered, joined by commas.
        assertEquals("jual,beli", get("$t/HakAkses").json()[0]["akses"].text)
        get("/b@toko.id/Barang").expect(HttpStatusCode.NotFound)
    }

    @Test
    fun transactions() = serverTest {
        signUp("a@toko.id", "0811")
        val t = "/a@toko.id"
        post("$t/Beli", """{"noTrx":"B1","tanggal":1,"total":5000,"status":0}""").expect(HttpStatusCode.OK)
        post("$t/Beli/Details/Batch", """[{"id":"d1","noTrx":"B1","kodeBarang":"BR1","qty":2},{"id":"d2","noTrx":"B2"}]""")
        // Detail d2 belongs to B2, so only d1 is listed for B1.
        assertEquals(listOf("d1"), get("$t/Beli/Details/B1").json().jsonArray.map { it["id"].text })
        delete("$t/Beli/B1").expect(HttpStatusCode.OK)
        // Deleting B1 keeps the row with status 1, and undelete sets it back to 0.
        assertEquals("1", get("$t/Beli/Paged").json()[0]["status"].text)
        post("$t/Beli/Undelete/B1").expect(HttpStatusCode.OK)
        assertEquals("0", get("$t/Beli/Paged").json()[0]["status"].text)

        post("$t/TransferStock", """{"id":"t1","noTrx":"T1","status":0}""")
        delete("$t/TransferStock/t1").expect(HttpStatusCode.OK)
        // TransferStock is marked by id, t1, not by noTrx.
        assertEquals("1", get("$t/TransferStock").json()[0]["status"].text)
        post("$t/TransferStock/Undelete/t1").expect(HttpStatusCode.OK)
        assertEquals("0", get("$t/TransferStock").json()[0]["status"].text)

        post("$t/KasKeluar", """{"id":"k1","jumlah":100,"status":0}""")
        delete("$t/KasKeluar/k1")
        assertEquals("1", get("$t/KasKeluar/Paged").json()[0]["status"].text)
        post("$t/Hutang/Batch", """[{"id":"h1","jumlah":1},{"id":"h2","jumlah":2}]""")
        // Page 1 of size 1 holds the second Hutang row.
        assertEquals("h2", get("$t/Hutang/Paged?page=1&size=1").json()[0]["id"].text)
        post("$t/ProductionResult", """{"id":"p1","noTrx":"P1","qty":3}""").expect(HttpStatusCode.OK)
        // A saved production result is served by its Sync route.
        assertEquals("P1", get("$t/productionresult/Sync", authToken("a@toko.id")).json()[0]["noTrx"].text)
    }
}

// Stands in for the app's own HTTP server (the base URL of the "IP" setting), which cannot be had here.
package com.ralvelix.stub.server

import com.dalralio.common.utils.AesUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors

/*
 * Answer codes (error_code) — one place for all of them:
 *   no or unknown JMDToken header on a user-bound call ....... 1001
 *   V1/Login ............ 1201 ok (contentData = UserInfo), 1200 wrong password, 1211 unknown user
 *   V1/Register ......... 1201 ok, 1210 user exists, 1202 empty username or password
 *   V1/Resetpwd ......... 1201 ok, 1211 unknown user, 1202 empty password
 *   V1/getBlueAppAdmin .. 501 with the latest version (the app compares it with its own)
 *   Ble/getAllSaler 501 list; Ble/getMySaler 501 dealer, 502 none bound; Ble/bindSaler 501 bound, 502 unknown dealer
 *   MagicMall/mgMallOrder 505 ordered, 504 balance too low, 541 once-only goods already exchanged,
 *                         506 unknown goods or address, 507 out of stock or bad number
 *   Ble/scanGetIntegral . 6513 points added, 6515 code already used, 6516 not a 66-char code
 *   Ble/saleList = my dealer's staff; Ble/CustomerList = all dealers; Ble/getAfterTip = my dealer's contact or the default tip
 *   *_v2 file lists ..... 6513 files (may be empty), 930 no location (lat/lot missing or 0), 940 unknown remote
 *   *_v3 ................ errcode "00" + url of the keyIndex-th file (by sort), else "01"; error_code as v2
 *   Ble/calcData ........ 6513 the 8-byte code (16 hex) from remoteId+keyData+blue832Id, 6514 no keyData, 940 unknown remote
 *   everything else ..... 6513
 * Statistics uploads are kept with "path" = family (n wired, o other, b wireless).
 * RcBlueUpdate: remotes updated after `time`; isWeekly=1: updated in the week up to `time`.
 * A remote's dUpdateTime = server start minus its seed "_age" in days. "{base}" in seed text = baseUrl.
 */
class StubServer {
    class User(val username: String, var password: String, val info: JsonObject, var points: Int) {
        var dealer = 0
        val addresses = mutableListOf<JsonObject>()
        val records = mutableListOf<JsonObject>()
    }

    class Order(val user: String, val goodsId: Int, val num: Int, val addrId: Int, val cost: Int)

    private val gson = Gson()
    private val start = System.currentTimeMillis()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${http.address.port}/"

    private val cars = seed("cars")
    private val app = seed("app")
    private val shop = seed("shop")
    val brands = list(cars, "brands")
    val models = list(cars, "models")
    val remotes = list(cars, "remotes")
    val remarks = list(cars, "remarks")
    val categories = list(shop, "categories")
    val dealers = list(shop, "dealers")
    val version: JsonObject = app["version"].asJsonObject

    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, String>()
    val orders = mutableListOf<Order>()
    val scanned = HashSet<String>()
    val statistics = mutableListOf<JsonObject>()
    val calcRequests = mutableListOf<Map<String, String>>()
    /** Plain key file contents by "remoteId-dKeyType"; [served] holds the bytes as downloaded, by URL path. */
    val keyFiles = HashMap<String, ByteArray>()
    val served = HashMap<String, ByteArray>()
    /** Listed files whose bytes are gone from the server's storage: their downloads answer 404. */
    val missing: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private var nextAddr = 1

    init {
        for (u in list(app, "users")) users[u.s("username")] =
            User(u.s("username"), md5(u.s("password").toByteArray()), u["info"].asJsonObject, u["points"].asInt)
        fill(brands + models, "dNameEn dBrandImg dParentId dUpdateTime", "dType dFlag")
        fill(remotes, "dYear dMode dMachineType dDes dChip dRate dImgurl remark fccid calcStrs videoUrl desImgs fileUuid",
            "userFeedback dType devType _files _age")
        for (r in remotes) {
            r.addProperty("dUpdateTime", (start - r["_age"].asLong * DAY).toString())
            for (k in 1..r["_files"].asInt) {
                val plain = payload("${r.s("id")}-$k", r.has("_enc"))
                keyFiles["${r.s("id")}-$k"] = plain
                served[filePath(r, k)] = if (r.has("_enc"))
                    java.util.Base64.getDecoder().decode(AesUtils.encrypt(String(plain))) else plain
            }
        }
        served["files/app.apk"] = payload("app-" + version.s("version"), false, 4096)
    }

    fun start(): StubServer {
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { ex.sendResponseHeaders(500, -1) }
            } finally {
                ex.close()
            }
        }
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.start()
        return this
    }

    /** The last request's headers, by path. */
    val headers = java.util.concurrent.ConcurrentHashMap<String, com.sun.net.httpserver.Headers>()

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        headers[path] = ex.requestHeaders
        if (path in missing) return ex.sendResponseHeaders(404, -1)
        served[path]?.let { bytes ->
            if (path == "files/app.apk") synchronized(this) { version.addProperty("click", version["click"].asInt + 1) }
            ex.responseHeaders.add("Content-Type", "application/octet-stream")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
            return
        }
        val p = HashMap<String, String>()
        ex.requestURI.rawQuery?.split('&')?.forEach {
            p[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val raw = String(ex.requestBody.readBytes())
        val body = if (raw.trim().startsWith("{")) JsonParser.parseString(raw).asJsonObject else JsonObject()
        body.entrySet().forEach { (k, v) -> if (v.isJsonPrimitive) p[k] = v.asString }
        val user = users[tokens[ex.requestHeaders.getFirst("JMDToken")]]
        val answer = synchronized(this) { answer(path, p, body, user) }
        val out = (answer?.toString() ?: "{}").replace("{base}", baseUrl).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (answer == null) 404 else 200, out.size.toLong())
        ex.responseBody.write(out)
    }

    private fun answer(path: String, p: Map<String, String>, body: JsonObject, user: User?): JsonObject? {
        routes[path]?.let { (fam, op) -> return family(fam, op, p, body) }
        when (path) {
            "V1/Login" -> {
                val u = users[p["username"]] ?: return reply(1211, "用户不存在")
                if (!u.password.equals(p["password"], true)) return reply(1200, "密码错误")
                val token = java.util.UUID.randomUUID().toString()
                tokens[token] = u.username
                return reply(1201, "登录成功", u.info.deepCopy().apply { addProperty("jmdtoken", token) })
            }
            "V1/Register" -> {
                val name = p["username"].orEmpty()
                if (name == "" || p["password"].isNullOrEmpty()) return reply(1202, "用户名或密码为空")
                if (name in users) return reply(1210, "用户已存在")
                val info = JsonObject()
                info.addProperty("uuid", "u${users.size + 1}")
                info.addProperty("nickName", name)
                info.addProperty("thumbAvatar", "")
                for (k in listOf("isAdmin", "bleCarAuthor")) info.addProperty(k, 0)
                info.addProperty("isRegistration", 1)
                users[name] = User(name, p["password"]!!, info, 0)
                return reply(1201, "注册成功")
            }
            "V1/Resetpwd" -> {
                val u = users[p["username"]] ?: return reply(1211, "用户不存在")
                if (p["password"].isNullOrEmpty()) return reply(1202, "密码为空")
                u.password = p["password"]!!
                return reply(1201, "密码已重置")
            }
            "V1/StartupLogo" -> return reply(6513, "成功", list(app, "logos").firstOrNull { it.s("type") == p["type"] })
            "PC/getAreaCode" -> return reply(6513, "成功", app["countries"])
            "V1/getBlueAppAdmin" -> return reply(501, "最新版本", version)
            "Ble/Specifications" -> return reply(6513, "成功",
                JsonArray().apply { list(app, "courses").filter { it.s("lang") == p["lang"] && it.s("from") == p["type"] }.forEach { add(it) } })
            "MagicMall/IntegralMallGoods" -> return reply(6513, "成功", JsonArray().apply {
                categories.forEach { c ->
                    add(JsonObject().apply {
                        addProperty("titleName", c.s(if (p["lang"] == "zh") "titleName" else "titleNameEn"))
                        add("goodsList", c["goodsList"].asJsonArray.map { out(it.asJsonObject) }.toJson())
                    })
                }
            })
            "Ble/getAllSaler" -> return reply(501, "成功", dealers.map(::out).toJson())
            "Ble/CustomerList" -> return reply(6513, "成功", dealers.map(::out).toJson())
            "Ble/calcData" -> {
                calcRequests += HashMap(p)
                val key = p["keyData"].orEmpty()
                if (key == "") return reply(6514, "缺少钥匙数据")
                if (remotes.none { it.s("id") == p["remoteId"] }) return reply(940, "遥控不存在")
                return reply(6513, "成功", md5((p["remoteId"] + key + p["blue832Id"].orEmpty()).toByteArray()).take(16).uppercase())
            }
        }
        if (user == null) return if (path in userPaths) reply(1001, "登录已失效，请重新登录") else null
        return when (path) {
            "MagicMall/mgIntegral" -> reply(6513, "成功", user.points.toString())
            "MagicMall/mgMallOrder" -> order(user, p)
            "MagicMall/getMgIntegralList" -> {
                val limit = p["limit"]?.toIntOrNull() ?: 10
                val page = user.records.reversed().drop(((p["page"]?.toIntOrNull() ?: 1) - 1) * limit).take(limit)
                reply(6513, "成功", JsonObject().apply { addProperty("count", user.records.size); add("data", page.toJson()) })
            }
            "Ble/scanGetIntegral" -> {
                val code = p["txt"].orEmpty()
                when {
                    code.length != 66 -> reply(6516, "无效的二维码")
                    !scanned.add(code) -> reply(6515, "该二维码已使用")
                    else -> {
                        user.points += SCAN_POINTS
                        user.records += record("扫码积分", SCAN_POINTS)
                        reply(6513, "积分+$SCAN_POINTS，当前积分${user.points}")
                    }
                }
            }
            "Ble/getMySaler" -> dealer(user.dealer)?.let { reply(501, "成功", out(it)) } ?: reply(502, "未绑定经销商")
            "Ble/bindSaler" -> {
                val d = dealer(p["admin_id"]?.toIntOrNull() ?: 0) ?: return reply(502, "经销商不存在")
                user.dealer = d["id"].asInt
                reply(501, "已绑定经销商：" + d.s("name"))
            }
            "Ble/saleList" -> reply(6513, "成功", dealer(user.dealer)?.get("staff") ?: JsonArray())
            "Ble/getAfterTip" -> reply(6513, "成功", dealer(user.dealer)
                ?.let { "售后由您的经销商${it.s("name")}负责，电话${it.s("phone")}" } ?: app.s("afterTip"))
            "V2/Addr/GetUserAddr" -> reply(6513, "成功", user.addresses.toJson())
            "V2/Addr/AddNewAddr" -> {
                body.addProperty("id", nextAddr++)
                user.addresses += body
                reply(6513, "添加成功", body["id"].asString)
            }
            else -> null
        }
    }

    private fun order(user: User, p: Map<String, String>): JsonObject {
        val id = p["goodsID"]?.toIntOrNull()
        val goods = categories.flatMap { it["goodsList"].asJsonArray.map { g -> g.asJsonObject } }.firstOrNull { it["id"].asInt == id }
        val addr = p["addrID"]?.toIntOrNull()
        if (goods == null || user.addresses.none { it["id"].asInt == addr }) return reply(506, "商品或地址不存在")
        val num = p["goodsNum"]?.toIntOrNull() ?: 0
        if (num < 1 || num > goods["gNum"].asInt) return reply(507, "库存不足")
        if (goods.has("_once") && orders.any { it.user == user.username && it.goodsId == id }) return reply(541, "每位用户只能兑换一次")
        val cost = Math.ceil(goods["gIntegral"].asInt * goods["gdiscounts"].asDouble).toInt() * num
        if (cost > user.points) return reply(504, "积分不足")
        user.points -= cost
        goods.addProperty("gNum", goods["gNum"].asInt - num)
        orders += Order(user.username, id!!, num, addr!!, cost)
        user.records += record(goods.s("gName"), -cost)
        return reply(505, "兑换成功")
    }

    private fun family(fam: String, op: String, p: Map<String, String>, body: JsonObject): JsonObject {
        val rs = remotes.filter { it.s("_fam") == fam }
        fun hasRemotes(m: JsonObject) = rs.any { it.s("_car") == m.s("id") }
        fun named(o: JsonObject) = out(o).apply { if (p["lang"] != "zh" && o.s("dNameEn") != "") addProperty("dName", o.s("dNameEn")) }
        fun page(l: List<JsonObject>) = reply(6513, "成功", JsonObject().apply { add("contentData", l.toJson()) })
        return when (op) {
            "brands" -> page(brands.filter { b ->
                (p["admin"] == "1" || b["dFlag"].asInt != 1) && models.any { it.s("dParentId") == b.s("id") && hasRemotes(it) }
            }.map(::named))
            "models" -> page(models.filter { it.s("dParentId") == p["brandId"] && hasRemotes(it) }.map(::named))
            "cars" -> page(rs.filter { it.s("_car") == p["carId"] }.map(::out))
            "update" -> {
                val t = p["time"]?.toLongOrNull() ?: 0
                val from = if (p["isWeekly"] == "1") t - 7 * DAY else t
                reply(6513, "成功", rs.filter {
                    val u = it.s("dUpdateTime").toLong()
                    u > from && (p["isWeekly"] != "1" || u <= t)
                }.map(::out).toJson())
            }
            "search" -> {
                val k = p["keyWord"].orEmpty()
                val hits = if (k == "") emptyList() else rs.filter { r ->
                    listOf("dName", "dMode", "dChip", "fccid").any { r.s(it).contains(k, true) }
                }
                reply(6513, "成功", JsonObject().apply { addProperty("keyWord", k); add("list", hits.map(::out).toJson()) })
            }
            "feedback", "tests" -> reply(6513, "成功", remarks.filter {
                it.s("remoteId") == (p["rid"] ?: p["remoteId"]) && it.s("mfrom") == (p["mfrom"] ?: "1")
            }.sortedByDescending { it["time"].asLong }.toJson())
            "equals" -> reply(6513, "成功", rs.filter { p["fileUuid"] != "" && it.s("fileUuid") == p["fileUuid"] }.map(::out).toJson())
            "stats" -> {
                statistics += body.deepCopy().apply { addProperty("path", fam) }
                reply(6513, "已记录")
            }
            else -> {
                val located = (p["lat"]?.toDoubleOrNull() ?: 0.0) != 0.0 && (p["lot"]?.toDoubleOrNull() ?: 0.0) != 0.0
                val r = rs.firstOrNull { it.s("id") == p["remoteId"] }
                val code = if (!located) 930 else if (r == null) 940 else 6513
                val files = if (code == 6513) (1..r!!["_files"].asInt).map { k ->
                    JsonObject().apply {
                        addProperty("dKeyType", k)
                        addProperty("sort", k.toString())
                        addProperty("dFileUrl", baseUrl + filePath(r, k))
                        addProperty("md5", md5(served[filePath(r, k)]!!))
                    }
                } else emptyList()
                reply(code, if (code == 930) "请开启定位" else if (code == 940) "遥控不存在" else "成功", files.toJson()).apply {
                    if (op == "v3") {
                        val f = files.getOrNull((p["keyIndex"]?.toIntOrNull() ?: 1) - 1)
                        addProperty("errcode", if (f == null) "01" else "00")
                        f?.let { addProperty("url", it.s("dFileUrl")) }
                    }
                }
            }
        }
    }

    private fun reply(code: Int, msg: String, data: Any? = null) = JsonObject().apply {
        addProperty("error_code", code)
        addProperty("error_msg", msg)
        add("contentData", data as? JsonElement ?: gson.toJsonTree(data))
    }

    private fun record(title: String, points: Int) = JsonObject().apply {
        addProperty("title", title)
        addProperty("integral", points)
        addProperty("time", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(java.util.Date()))
    }

    private fun dealer(id: Int) = dealers.firstOrNull { it["id"].asInt == id }

    /** A seed item without the stand-in's own "_" keys. */
    private fun out(o: JsonObject) = JsonObject().apply { o.entrySet().forEach { (k, v) -> if (!k.startsWith("_") && k != "staff") add(k, v) } }

    private fun filePath(r: JsonObject, k: Int) = (if (r.has("_enc")) "fileEnc/" else "files/") + "${r.s("id")}-$k.bin"

    /** Deterministic bytes from a seed text (SHA-256 chain); ASCII-only where the file is sent AES-encrypted. */
    private fun payload(seed: String, ascii: Boolean, size: Int = 256): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var h = seed.toByteArray()
        while (out.size() < size) {
            h = MessageDigest.getInstance("SHA-256").digest(h)
            out.write(if (ascii) ByteArray(h.size) { (h[it].toInt() and 0x3f or 0x40).toByte() } else h)
        }
        return out.toByteArray().copyOf(size)
    }

    private fun seed(name: String) = JsonParser.parseString(
        javaClass.getResource("seed/$name.json")!!.readText()).asJsonObject

    private fun fill(l: List<JsonObject>, texts: String, numbers: String) = l.forEach { o ->
        texts.split(' ').forEach { if (!o.has(it)) o.addProperty(it, "") }
        numbers.split(' ').forEach { if (!o.has(it)) o.addProperty(it, 0) }
    }

    private fun list(o: JsonObject, key: String) = o[key].asJsonArray.map { it.asJsonObject }.toMutableList()

    private fun List<JsonObject>.toJson() = JsonArray().also { a -> forEach { a.add(it) } }

    private fun JsonObject.s(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    companion object {
        const val SCAN_POINTS = 10
        private const val DAY = 86_400_000L
        private val userPaths = setOf("MagicMall/mgIntegral", "MagicMall/mgMallOrder", "MagicMall/getMgIntegralList",
            "Ble/scanGetIntegral", "Ble/getMySaler", "Ble/bindSaler", "Ble/saleList", "Ble/getAfterTip",
            "V2/Addr/GetUserAddr", "V2/Addr/AddNewAddr")
        private val routes = HashMap<String, Pair<String, String>>().apply {
            fun r(fam: String, vararg ops: String) = ops.forEach { put(it.substringAfter(' '), fam to it.substringBefore(' ')) }
            r("n", "brands V3/RcNormalBlueCarBrandList", "models V3/RcNormalCarModelList", "cars NormalBle/getRcBlueDataListByCarId",
                "update NormalBle/RcBlueUpdate", "search NormalBle/searchBleRcforKeyWord", "feedback NormalBle/getRcLastfeedback",
                "tests NormalBle/getRcBlueTestRemarks", "equals NormalBle/getBlueRemoteFileEqualsList",
                "v2 NormalBle/getRcBlueFileByIdWithLoc_v2", "v3 NormalBle/getRcBlueFileByIdWithLoc_v3", "stats NormalBle/rcBlueStatistics")
            r("o", "brands V3/RcOtherBlueCarBrandList", "models V3/RcOtherCarModelList", "cars OtherBle/getRcBlueDataListByCarId",
                "feedback OtherBle/getRcLastfeedback", "tests OtherBle/getRcBlueTestRemarks", "equals OtherBle/getBlueRemoteFileEqualsList",
                "v2 OtherBle/getRcBlueFileByIdWithLoc_v2", "v3 OtherBle/getRcBlueFileByIdWithLoc_v3", "stats OtherBle/rcBlueStatistics")
            r("b", "brands V3/RcBlueCarBrandList", "models V3/RcBlueCarModelList", "cars V3/getRcBlueDataListByCarId",
                "v2 V3/getRcBlueFileByIdWithLoc_v2")
        }

        private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }
    }
}

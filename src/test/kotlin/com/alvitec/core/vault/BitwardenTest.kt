package com.alvitec.core.vault

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

// An IP host stands as its own site, so OkHttp's public suffix list (which its Android
// platform can't load under Robolectric on SDK 35) isn't needed here.
class BitwardenTest {
    private val export = """
        {"encrypted": false,
         "folders": [{"id": "f1", "name": "Work"}],
         "items": [
          {"id": "a", "folderId": "f1", "type": 1, "name": "Mail", "notes": null,
           "fields": [{"name": "pin", "value": "4321", "type": 1}, {"name": "team", "value": "blue", "type": 0}],
           "login": {"uris": [{"uri": "https://127.0.0.1:8443/in", "match": null}, {"uri": "androidapp://com.example.mail"}],
                     "username": "ana", "password": "s3cret", "totp": "otpauth://totp/x?secret=ABC",
                     "fido2Credentials": [{"credentialId": "c1", "rpId": "example.com", "keyValue": "k", "counter": "7"}]},
           "passwordHistory": [{"lastUsedDate": "2024-01-02T03:04:05Z", "password": "old"}],
           "creationDate": "2024-01-01T00:00:00Z",
           "alvitec": {"tags": ["mail"], "verified": ["https://127.0.0.1:8443/in"]}},
          {"id": "b", "type": 3, "name": "Visa", "card": {"cardholderName": "Ana Ruiz", "brand": "Visa", "number": "4111111111111111", "expMonth": "1", "expYear": "2030", "code": "123"}},
          {"id": "c", "type": 4, "name": "Me", "identity": {"firstName": "Ana", "lastName": "Ruiz", "email": null, "unknownKey": 1}},
          {"id": "d", "type": 2, "name": "Codes", "notes": "backup codes for mail\n1. 1234-5678\n2. 8765-4321", "secureNote": {"type": 0}},
          {"id": "e", "type": 1, "name": "Gone", "deletedDate": "2024-02-01T00:00:00Z"}
         ]}
    """.trimIndent()

    @Test
    fun plainExportGivesDrafts() {
        val read = Bitwarden().items(bwJson.decodeFromString(BwFile.serializer(), export)) as BitwardenRead.Items
        val (login, card, identity, note) = read.drafts
        assertEquals(4, read.drafts.size)

        assertEquals(Kind.Login, login.kind)
        assertEquals("Work", login.group)
        assertEquals(
            listOf(
                ItemSite("127.0.0.1", "https://127.0.0.1:8443/in", true),
                ItemSite("androidapp://com.example.mail", "androidapp://com.example.mail", false),
            ),
            login.sites,
        )
        assertEquals(listOf(CustomField("team", "blue")), login.fields)
        assertEquals(listOf(CustomField("pin", "4321", true)), login.secrets.hidden)
        assertEquals("s3cret", login.secrets.password)
        assertEquals(listOf(OldPassword(1704164645000, "old")), login.secrets.history)
        assertEquals(7L, login.secrets.passkeys.single().counter)
        assertEquals(1704067200000, login.created)

        assertEquals(Card("Ana Ruiz", "Visa", "4111111111111111", "1", "2030", "123"), card.secrets.card)
        assertEquals("Ana Ruiz", identity.secrets.identity!!.name)
        assertEquals("", identity.secrets.identity!!.email)
        assertEquals(Kind.Note, note.kind)
        assertEquals(listOf("1234-5678", "8765-4321"), note.secrets.recoveryCodes)
        assertNull(note.secrets.password)
    }
}

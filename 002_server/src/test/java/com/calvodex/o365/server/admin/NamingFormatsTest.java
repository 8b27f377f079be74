/*
 * Exercises NamingFormats on an in-memory H2 database. Each test stores a format through
 * updateFormat and finds its numeric id by display name in getAllFormats, where CLIENT_VALUE holds
 * the name and SERVER_VALUE the id. getFormattedString then renders a name from a JSONObject of
 * placeholder values. The first test also reads the notification template modules offered to the
 * default admin.
 */
package com.calvodex.o365.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Personal settings on a cold database: a naming format that removes umlauts, and the modules templates are offered for. */
class NamingFormatsTest {

    @Test
    void umlautsAreReplacedAndTemplateModulesOffered() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:namingformats;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // First and last name joined by a dot, case option 1, at most 64 characters, with spaces,
        // umlauts and stray spaces or dots removed.
        JSONObject format = new JSONObject().put("FORMAT_DISPLAY_NAME", "first.last").put("FORMAT_VALUE", "%FirstName%.%LastName%").put("FORMAT_CASE", 1)
                .put("RESTRICTED_LENGTH", 64).put("REMOVE_SPACE", true).put("REMOVE_UMLAUTS", true).put("TRIM_SPACES_DOTS", true);
        NamingFormats.updateFormat(format, HDTAuthHandler.getDefaultADSResourceBundle());
        Long formatId = (Long) NamingFormats.getAllFormats().toList().stream().filter(f -> "first.last".equals(((Map) f).get("CLIENT_VALUE"))).map(f -> ((Map) f).get("SERVER_VALUE")).findFirst().get();
        // Worked example: ö becomes oe, ü becomes ue and ß becomes ss, the result is lowercased, a
        // dot joins the two parts and the hyphen is kept.
        assertEquals("joerg.mueller-strasse", NamingFormats.getFormattedString(formatId, new JSONObject().put("FirstName", "Jörg").put("LastName", "Müller-Straße"), new HashMap<>()));

        // getDefaults returns a MODULES array whose entries carry a UNIQUE_NAME; the order is
        // checked as returned.
        JSONArray modules = new NotificationTemplateHandler().getDefaults(RoleHandler.getDefaultAdminUserId()).getJSONArray("MODULES");
        // the free edition's: reports, management and the schedules every edition has
        assertEquals("[REPORTS, MANAGEMENT, SCHEDULE]", modules.toList().stream().map(m -> ((Map) m).get("UNIQUE_NAME")).toList().toString());
    }

    @Test
    void randomDigitsAfterAPlaceholderStayInTheName() throws Exception {
        // Same database name as the first test, so with DB_CLOSE_DELAY=-1 both tests share one
        // database, and this format is stored beside the first.
        System.setProperty("o365.db.url", "jdbc:h2:mem:namingformats;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // %rand%3 placed right after %FirstName% asks for three random digits.
        NamingFormats.updateFormat(new JSONObject().put("FORMAT_DISPLAY_NAME", "first+rand").put("FORMAT_VALUE", "%FirstName%%rand%3").put("FORMAT_CASE", 1)
                .put("RESTRICTED_LENGTH", 64).put("REMOVE_SPACE", true).put("REMOVE_UMLAUTS", true).put("TRIM_SPACES_DOTS", true), HDTAuthHandler.getDefaultADSResourceBundle());
        Long formatId = (Long) NamingFormats.getAllFormats().toList().stream().filter(f -> "first+rand".equals(((Map) f).get("CLIENT_VALUE"))).map(f -> ((Map) f).get("SERVER_VALUE")).findFirst().get();
        String name = NamingFormats.getFormattedString(formatId, new JSONObject().put("FirstName", "Bruce"), new HashMap<>());
        // The digits vary, so only the shape is checked: the lowercased first name followed by
        // exactly three digits, with the name as the failure message.
        assertTrue(name.matches("bruce\\d{3}"), name);
    }
}

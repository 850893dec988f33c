/*
 * Checks how DeviceUuidFactory picks a device identity and how the static telephony getters
 * behave. identity() mimics a new process: it clears the factory's static uuid field through
 * reflection and, unless asked to keep them, the shared preferences. Storage is shown to go first
 * to the preferences, then to a file on external storage. After that comes the given UUID string,
 * then the IMEI, then ANDROID_ID, then a random UUID. setUp grants phone-state permission and
 * mounts external storage so that both the IMEI and the card file can be reached.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileWriter;
import java.util.UUID;

import org.cocos2dx.lua.LuaCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {
    private static final String GIVEN = "11111111-2222-3333-4444-555555555555";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File card = new File(Environment.getExternalStorageDirectory(), "/.BADAM_GAME/uuid_file.txt");

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A new process: the identity is worked out again from what is stored. */
    private UUID identity(String given, boolean keepPrefs) throws Exception {
        // Without this reset the cached value from the previous call would come back and no lookup
        // would run.
        LuaCalls.setStatic(DeviceUuidFactory.class, "uuid", null);
        if (!keepPrefs) {
            // commit() writes synchronously, so the cleared preferences are in place before the
            // factory reads them.
            app.getSharedPreferences("device_uuid.xml", 0).edit().clear().commit();
        }
        return new DeviceUuidFactory(app, given).getDeviceUuid();
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void storedIdWinsThenTheCardFileThenTheGivenOne() throws Exception {
        UUID first = identity(GIVEN, false);
        assertEquals(UUID.fromString(GIVEN), first);
        // The identity is stored as its canonical string under the key device_uuid.
        assertEquals(GIVEN, app.getSharedPreferences("device_uuid.xml", 0).getString("device_uuid", null));

        assertEquals(first, identity("aaaaaaaa-2222-3333-4444-555555555555", true));
        // With the preferences cleared, the card file written by the first call still brings back
        // the first identity, not the new given one.
        assertEquals(first, identity("aaaaaaaa-2222-3333-4444-555555555555", false));

        String stored = new String(java.nio.file.Files.readAllBytes(card.toPath()), "UTF-8");
        try (FileWriter out = new FileWriter(card)) {
            out.write(stored.replace(GIVEN, "99999999-2222-3333-4444-555555555555"));
        }
        // Once the card's UUID text has been edited it is no longer accepted, and the given string
        // is used instead.
        assertEquals(UUID.fromString("aaaaaaaa-2222-3333-4444-555555555555"),
                identity("aaaaaaaa-2222-3333-4444-555555555555", false));
    }

    @Test
    public void imeiThenAndroidIdThenRandom() throws Exception {
        shadowOf(telephony()).setDeviceId("356938035643809");
        // With no given string, the identity is the name-based UUID of the IMEI's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes("utf8")), identity(null, false));

        // The previous call wrote the card file, which would otherwise win over every later
        // source.
        card.delete();
        shadowOf(telephony()).setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // An empty given string is treated like null, so ANDROID_ID is used once the IMEI is gone.
        assertEquals(UUID.nameUUIDFromBytes("0123456789abcdef".getBytes("utf8")), identity("", false));

        card.delete();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        UUID random = identity(null, false);
        // This ANDROID_ID value is not used as a source: the result is not its name-based UUID.
        assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes("utf8")), random);
        card.delete();
        // Deleting the card file again yields a different identity, which shows the value is
        // random.
        assertNotEquals(random, identity(null, false));
    }

    @Test
    public void telephonyValuesOrEmpty() {
        shadowOf(telephony()).setDeviceId("356938035643809");
        shadowOf(telephony()).setSubscriberId("310150123456789");
        assertEquals("356938035643809", BadamUuidFactory.getIMEI(app));
        assertEquals("310150123456789", BadamUuidFactory.getIMSI(app));
        // 36 is the length of a canonical UUID string, 32 hex digits plus four hyphens.
        assertEquals(36, BadamUuidFactory.getUUID(app).length());

        shadowOf(telephony()).setDeviceId(null);
        // A null device id comes back as an empty string, not null.
        assertEquals("", BadamUuidFactory.getDeviceToken(app));
        shadowOf(telephony()).setReadPhoneStatePermission(false);
        assertEquals("", BadamUuidFactory.getIMSI(app));
        assertEquals("", BadamUuidFactory.getUUID(app));
        // Restored so that the shadow's permission state does not carry over.
        shadowOf(telephony()).setReadPhoneStatePermission(true);
    }
}

/*
 * Checks DeviceRepository's storage under Robolectric. Settings survive a save and load and are
 * not stored as plain text; saving a device replaces any device in the same slot and removing it
 * drops it; the client id is created once. Most reads go through a new DeviceRepository, so they
 * see stored data rather than one instance's fields. @Before installs the keystore provider that
 * the encrypted storage uses.
 */
package com.velvelio.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velvelio.android.model.AppearanceMode
import com.velvelio.android.model.PairedDevice
import com.velvelio.android.model.RgbEffect
import com.velvelio.android.model.SwitchSound
import com.velvelio.android.storage.DeviceRepository
import com.velvelio.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    private fun device(slot: Int, name: String) =
        PairedDevice(slot, "dev-$name", name, "host-$name", "127.0.0.$slot", 45891, "srv-$name", "token-$name")

    @Test
    fun settingsComeBackEncrypted() {
        // Starts from the loaded defaults and changes several fields, including a nested rgb copy,
        // so the equality check covers more than the defaults.
        val settings = DeviceRepository(app).loadSettings().let {
            it.copy(
                language = "de", appearance = AppearanceMode.LIGHT, naturalScrolling = false, keyRepeatDelayMs = 612,
                switchSound = SwitchSound.CHERRY_RED, rgb = it.rgb.copy(effect = RgbEffect.STATIC, primaryColor = 0xFF12AB34),
            )
        }
        DeviceRepository(app).saveSettings(settings)
        assertEquals(settings, DeviceRepository(app).loadSettings())
        val stored = app.getSharedPreferences("velvelio_secure", 0).getString("settings", null)!!
        // CHERRY_RED would appear in a plain serialization of the settings, so its absence from
        // the raw string under the settings key is taken as a sign of encryption.
        assertFalse("settings are stored encrypted", stored.contains("CHERRY_RED"))
    }

    @Test
    fun devicesReplaceTheirSlotAndRemovedSlotsAreGone() {
        val repository = DeviceRepository(app)
        repository.saveDevice(device(1, "a"))
        repository.saveDevice(device(2, "b"))
        repository.saveDevice(device(1, "c"))
        // Slot 1's device c replaced a, and the list comes back in slot order.
        assertEquals(listOf(device(1, "c"), device(2, "b")), DeviceRepository(app).loadDevices())
        repository.removeDevice(1)
        assertEquals(listOf(device(2, "b")), DeviceRepository(app).loadDevices())
    }

    @Test
    fun clientIdIsCreatedOnceAndKept() {
        val first = DeviceRepository(app).clientId
        // The id is 32 characters long, and a second repository reads back the same value.
        assertEquals(32, first.length)
        assertEquals(first, DeviceRepository(app).clientId)
    }
}

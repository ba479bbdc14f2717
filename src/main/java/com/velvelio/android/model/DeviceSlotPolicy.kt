package com.velvelio.android.model

object DeviceSlotPolicy {
    private val slotRange = MIN_DEVICE_SLOT..MAX_DEVICE_SLOTS

    fun isValidSlot(slot: Int): Boolean = slot in slotRange

    /**
     * Returns the lowest free slot, or null when slots 1 to 3 are all taken.
     */
    fun firstEmptySlot(devices: Collection<PairedDevice>): Int? = slotRange.firstOrNull { slot ->
        devices.none { it.slot == slot }
    }

    // A slot can be stored if it replaces an existing device or there is still room.
    fun canStore(devices: Collection<PairedDevice>, slot: Int): Boolean {
        if (!isValidSlot(slot)) return false
        // Capacity is slotRange.last, which equals the slot count only because the range starts at
        // 1.
        return devices.any { it.slot == slot } || devices.size < slotRange.last
    }
}

/*
 * Describes a virtual keyboard as data and decides what each key shows and sends under Fn and
 * Shift. It covers the main rows, the arrow cluster, the numpad and the touchpad buttons, and each
 * function builds new lists on every call. A KeySpec pairs a visible label with a code string, and
 * every lookup here matches on the code, ignoring case, never on the label. displayLabelFor picks
 * a key's face text from the Fn and Shift state, while fnActionFor and isFnLayerKey classify codes
 * for the Fn layer. The secondary texts in the rows are written by hand, not taken from
 * fnActionFor.
 */
package com.velvelio.android.ui

import com.velvelio.android.model.KeySpec
import com.velvelio.android.model.MouseButton

object InputLayout {
    /**
     * Six rows, top to bottom. The labels SHIFT, ALT and CTRL each appear twice, but every code in
     * these rows is distinct, so the code is what tells left and right keys apart. The keys marked
     * isModifier are CAPS, both SHIFTs, both CTRLs, both ALTs, WIN and FN.
     */
    fun keyboardRows(): List<List<KeySpec>> = listOf(
        listOf(
            KeySpec("ESC", "ESC", 1.2f),
            KeySpec("F1", "F1", secondary = "BR ↓"),
            KeySpec("F2", "F2", secondary = "BR ↑"),
            KeySpec("F3", "F3", secondary = "VOL ↓"),
            KeySpec("F4", "F4", secondary = "VOL ↑"),
            KeySpec("F5", "F5", secondary = "MUTE"),
            KeySpec("F6", "F6", secondary = "PREV"),
            KeySpec("F7", "F7", secondary = "PLAY"),
            KeySpec("F8", "F8", secondary = "NEXT"),
            KeySpec("F9", "F9", secondary = "STOP"),
            KeySpec("F10", "F10"),
            KeySpec("F11", "F11"),
            KeySpec("F12", "F12"),
        ),
        listOf(
            KeySpec("`", "OEM_3"),
            KeySpec("1", "1", secondary = "PC1"),
            KeySpec("2", "2", secondary = "PC2"),
            KeySpec("3", "3", secondary = "PC3"),
            KeySpec("4", "4"),
            KeySpec("5", "5"),
            KeySpec("6", "6"),
            KeySpec("7", "7"),
            KeySpec("8", "8"),
            KeySpec("9", "9"),
            KeySpec("0", "0"),
            KeySpec("-", "OEM_MINUS"),
            KeySpec("=", "OEM_PLUS"),
            KeySpec("BACK", "BACKSPACE", 1.5f, secondary = "DELETE"),
        ),
        listOf(
            KeySpec("TAB", "TAB", 1.4f),
            KeySpec("Q", "Q"),
            KeySpec("W", "W"),
            KeySpec("E", "E"),
            KeySpec("R", "R"),
            KeySpec("T", "T"),
            KeySpec("Y", "Y"),
            KeySpec("U", "U"),
            KeySpec("I", "I"),
            KeySpec("O", "O"),
            KeySpec("P", "P"),
            KeySpec("[", "OEM_4"),
            KeySpec("]", "OEM_6"),
            KeySpec("\\", "OEM_5", 1.3f),
        ),
        listOf(
            KeySpec("CAPS", "CAPS_LOCK", 1.6f, isModifier = true),
            KeySpec("A", "A"),
            KeySpec("S", "S"),
            KeySpec("D", "D"),
            KeySpec("F", "F"),
            KeySpec("G", "G"),
            KeySpec("H", "H"),
            KeySpec("J", "J"),
            KeySpec("K", "K"),
            KeySpec("L", "L"),
            KeySpec(";", "OEM_1"),
            KeySpec("'", "OEM_7"),
            KeySpec("ENTER", "ENTER", 1.7f),
        ),
        listOf(
            KeySpec("SHIFT", "SHIFT", 2f, isModifier = true),
            KeySpec("Z", "Z"),
            KeySpec("X", "X"),
            KeySpec("C", "C"),
            KeySpec("V", "V"),
            KeySpec("B", "B"),
            KeySpec("N", "N"),
            KeySpec("M", "M"),
            KeySpec(",", "OEM_COMMA", secondary = "PRINT SCREEN"),
            KeySpec(".", "OEM_PERIOD", secondary = "PAUSE / BREAK"),
            KeySpec("/", "OEM_2", secondary = "INSERT"),
            KeySpec("SHIFT", "RIGHT_SHIFT", 2f, isModifier = true),
        ),
        listOf(
            KeySpec("CTRL", "CTRL", 1.2f, isModifier = true),
            KeySpec("ALT", "ALT", 1.1f, isModifier = true),
            KeySpec("WIN", "WIN", 1.1f, isModifier = true),
            KeySpec("FN", "FN", 1.1f, isModifier = true, secondary = "PC"),
            KeySpec("SPACE", "SPACE", 4.4f),
            KeySpec("ALT", "RIGHT_ALT", 1.1f, isModifier = true),
            KeySpec("CTRL", "RIGHT_CTRL", 1.2f, isModifier = true),
            KeySpec("MENU", "CONTEXT_MENU", 1.2f),
        ),
    )

    /**
     * Fn mappings that begin with "key:" send another key, for example BACKSPACE gives "key:DELETE".
     * The others are named actions, and null means the key has no Fn action. Matching ignores case.
     * Returns null for FN and for 1–3, even though isFnLayerKey includes them.
     */
    fun fnActionFor(code: String): String? = when (code.uppercase()) {
        "F1" -> "brightness_down"
        "F2" -> "brightness_up"
        "F3" -> "volume_down"
        "F4" -> "volume_up"
        "F5" -> "mute"
        "F6" -> "previous"
        "F7" -> "play_pause"
        "F8" -> "next"
        "F9" -> "stop"
        "BACKSPACE" -> "key:DELETE"
        "ARROW_LEFT" -> "key:HOME"
        "ARROW_RIGHT" -> "key:END"
        "ARROW_UP" -> "key:PAGE_UP"
        "ARROW_DOWN" -> "key:PAGE_DOWN"
        "OEM_COMMA" -> "key:PRINT_SCREEN"
        "OEM_2" -> "key:INSERT"
        "OEM_PERIOD" -> "key:PAUSE"
        else -> null
    }

    /**
     * Fn takes priority over Shift. While Fn is held, every key except FN shows its secondary
     * text, or its label when it has none, and Shift is ignored. For example, BACKSPACE with Fn
     * shows DELETE, and F10 with Fn shows F10. FN itself is exempt, so it keeps its label FN
     * instead of its secondary PC.
     */
    fun displayLabelFor(
        spec: KeySpec,
        fnPressed: Boolean,
        shiftPressed: Boolean = false,
    ): String {
        if (fnPressed && !spec.code.equals("FN", ignoreCase = true)) {
            return spec.secondary ?: spec.label
        }
        // Shift changes only the keys listed in shiftedLabelFor: with Shift held, "1" shows "!",
        // while a letter such as Q still shows Q.
        return (if (shiftPressed) shiftedLabelFor(spec) else null) ?: spec.label
    }

    /**
     * Keyed on the code, not the label. The main-row digit codes 1 to 0 therefore match, but
     * numpad codes such as NUMPAD_1 do not, and those keys keep their digits under Shift.
     */
    private fun shiftedLabelFor(spec: KeySpec): String? = when (spec.code.uppercase()) {
        "1" -> "!"
        "2" -> "@"
        "3" -> "#"
        "4" -> "$"
        "5" -> "%"
        "6" -> "^"
        "7" -> "&"
        "8" -> "*"
        "9" -> "("
        "0" -> ")"
        "OEM_MINUS" -> "_"
        "OEM_PLUS" -> "+"
        "OEM_4" -> "{"
        "OEM_6" -> "}"
        "OEM_5" -> "|"
        "OEM_1" -> ":"
        "OEM_7" -> "\""
        "OEM_3" -> "~"
        "OEM_COMMA" -> "<"
        "OEM_PERIOD" -> ">"
        "OEM_2" -> "?"
        else -> null
    }

    /**
     * Codes that take part in the Fn layer, ignoring case; the set is built again on each call. It
     * is wider than fnActionFor because it also holds FN and the digits 1 to 3. fnActionFor has no
     * mapping for their secondary texts PC and PC1 to PC3.
     */
    fun isFnLayerKey(code: String): Boolean = code.uppercase() in setOf(
        "FN",
        "F1",
        "F2",
        "F3",
        "F4",
        "F5",
        "F6",
        "F7",
        "F8",
        "F9",
        "1",
        "2",
        "3",
        "BACKSPACE",
        "ARROW_LEFT",
        "ARROW_UP",
        "ARROW_DOWN",
        "ARROW_RIGHT",
        "OEM_COMMA",
        "OEM_PERIOD",
        "OEM_2",
    )

    /**
     * An inverted-T cluster: the first row holds only up, and the second holds left, down and
     * right. Each secondary text matches that key's "key:" mapping in fnActionFor, for example
     * ARROW_UP gives PG UP and key:PAGE_UP.
     */
    fun arrowRows(): List<List<KeySpec>> = listOf(
        listOf(KeySpec("↑", "ARROW_UP", secondary = "PG UP")),
        listOf(
            KeySpec("←", "ARROW_LEFT", secondary = "HOME"),
            KeySpec("↓", "ARROW_DOWN", secondary = "PG DN"),
            KeySpec("→", "ARROW_RIGHT", secondary = "END"),
        ),
    )

    /**
     * The numpad is passed to NumpadLayout in four positional parts: the top row, the 7–9 and 4–6
     * rows, the 1–3 and 0/decimal rows, and the + and ENT keys. Only the 0 key carries the extra
     * 2f argument.
     */
    fun numpad(): NumpadLayout = NumpadLayout(
        listOf(
            KeySpec("NUM", "NUM_LOCK"),
            KeySpec("/", "NUMPAD_DIVIDE"),
            KeySpec("*", "NUMPAD_MULTIPLY"),
            KeySpec("−", "NUMPAD_SUBTRACT"),
        ),
        listOf(
            listOf(KeySpec("7", "NUMPAD_7"), KeySpec("8", "NUMPAD_8"), KeySpec("9", "NUMPAD_9")),
            listOf(KeySpec("4", "NUMPAD_4"), KeySpec("5", "NUMPAD_5"), KeySpec("6", "NUMPAD_6")),
        ),
        listOf(
            listOf(KeySpec("1", "NUMPAD_1"), KeySpec("2", "NUMPAD_2"), KeySpec("3", "NUMPAD_3")),
            listOf(KeySpec("0", "NUMPAD_0", 2f), KeySpec(".", "NUMPAD_DECIMAL")),
        ),
        listOf(
            KeySpec("+", "NUMPAD_ADD"),
            KeySpec("ENT", "NUMPAD_ENTER"),
        ),
    )

    /**
     * Three buttons in order, left, middle and right, each tied to its MouseButton and each given
     * the same 1f value.
     */
    fun touchpadButtons(): List<TouchpadButtonSpec> = listOf(
        TouchpadButtonSpec("LEFT CLICK", MouseButton.LEFT, 1f),
        TouchpadButtonSpec("MIDDLE", MouseButton.MIDDLE, 1f),
        TouchpadButtonSpec("RIGHT CLICK", MouseButton.RIGHT, 1f),
    )
}

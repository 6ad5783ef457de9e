/*
 * Bridges Android hardware keyboard input into React Native JavaScript as keyboard events, and
 * reports whether a physical alphabetic keyboard is attached. Key events reach the companion
 * functions in a set order. shouldEmitHardwareKeyEvent filters and de-duplicates each event, and
 * emitHardwareKeyEvent then updates the tracked modifier state and sends keydown or keyup
 * payloads. The consumeFocusedInputShortcut functions turn a key event or a single typed character
 * into a shortcut keydown when it matches the active combo set, which JavaScript replaces through
 * setActiveShortcutKeys. Every send goes through the static context stored by initialize, so
 * nothing is sent before initialize or after that context is torn down.
 */
package cn.pelsabex.english

import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Instance methods form the JavaScript-callable surface, while the key handling lives in the
 * companion so it can be called with a KeyEvent and no module reference.
 */
class LessonKeyboardBridgeModule(
    private val appContext: ReactApplicationContext
) : ReactContextBaseJavaModule(appContext) {
    override fun getName(): String = "LessonKeyboardBridge"

    @ReactMethod
    fun getPhysicalKeyboardStatus(promise: Promise) {
        try {
            // Keeps only devices whose source bits include all of SOURCE_KEYBOARD, whose keyboard
            // type is alphabetic and which are not virtual. The on-screen keyboard and
            // non-alphabetic key devices such as volume buttons therefore do not count. mapNotNull
            // drops ids whose device disappeared between the two calls.
            val keyboardDevices = InputDevice.getDeviceIds()
                .asSequence()
                .mapNotNull { InputDevice.getDevice(it) }
                .filter { device ->
                    val hasKeyboardSource = device.sources and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD
                    val hasAlphaKeyboard = device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
                    hasKeyboardSource && hasAlphaKeyboard && !device.isVirtual
                }
                .toList()
            // supported is true whenever the promise resolves; connected and reason both follow
            // from whether the list is non-empty, e.g. two attached keyboards give connected=true,
            // deviceCount=2 and reason alphabetic-input-device.
            val result = Arguments.createMap().apply {
                putBoolean("supported", true)
                putBoolean("connected", keyboardDevices.isNotEmpty())
                putInt("deviceCount", keyboardDevices.size)
                putString(
                    "reason",
                    if (keyboardDevices.isNotEmpty()) {
                        "alphabetic-input-device"
                    } else {
                        "no-alphabetic-input-device"
                    }
                )
            }
            promise.resolve(result)
        } catch (error: Exception) {
            // Any exception during enumeration rejects with this code instead of resolving with
            // connected=false, so a failed query stays distinct from having no keyboard.
            promise.reject("PHYSICAL_KEYBOARD_QUERY_FAILED", error.message, error)
        }
    }

    /**
     * Only the map's values are used, each parsed as a combo string such as 'Ctrl+M'; the map keys
     * merely name entries. Null values and strings that fail to parse are skipped, and the linked
     * set drops duplicates. If nothing survives, including when the map itself is null, the
     * defaults come back rather than an empty set.
     */
    @ReactMethod
    fun setActiveShortcutKeys(shortcutKeys: ReadableMap?) {
        val combos = linkedSetOf<ShortcutCombo>()
        if (shortcutKeys != null) {
            val iterator = shortcutKeys.keySetIterator()
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                if (!shortcutKeys.hasKey(key) || shortcutKeys.isNull(key)) continue
                parseShortcutCombo(shortcutKeys.getString(key))?.let(combos::add)
            }
        }
        setActiveShortcutCombos(combos)
    }

    /**
     * Both listener methods have empty bodies: events are emitted whether or not any JavaScript
     * listener is registered, and these only give the JS event emitter's calls a target.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }

    /**
     * Runs the work on the UI thread because view focus may only change there, while React methods
     * are invoked off it. Both views are made focusable in touch mode, since in touch mode
     * requestFocus fails on a view that is only focusable. The content view falls back to the
     * decor view when missing, and without an activity or window the call does nothing.
     */
    @ReactMethod
    fun requestActivityFocus() {
        val activity = appContext.currentActivity ?: return
        activity.runOnUiThread {
            val window = activity.window ?: return@runOnUiThread
            val decorView = window.decorView ?: return@runOnUiThread
            val rootView = activity.findViewById<View>(android.R.id.content) ?: decorView
            rootView.isFocusable = true
            rootView.isFocusableInTouchMode = true
            decorView.isFocusable = true
            decorView.isFocusableInTouchMode = true
            rootView.requestFocus()
        }
    }

    /**
     * Publishes this module's context to the companion so the static emit paths can reach
     * JavaScript.
     */
    override fun initialize() {
        super.initialize()
        reactContextRef = appContext
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // The identity check keeps a context stored by a newer module instance from being cleared
        // when an older instance is torn down afterwards.
        if (reactContextRef === appContext) {
            reactContextRef = null
        }
    }

    companion object {
        /**
         * Two hardware events with equal signatures whose event times are at most this many
         * milliseconds apart count as one; see isDuplicateHardwareEvent.
         */
        private const val HARDWARE_EVENT_DEDUPE_WINDOW_MS = 64L

        /**
         * Static so companion functions can emit without a module instance; it is null before
         * initialize and after teardown, and then every emit path returns without sending.
         */
        private var reactContextRef: ReactApplicationContext? = null

        /**
         * Tracked modifier state, raised by updateModifierState and cleared by resetModifierState
         * after a shortcut is emitted. The text path depends on it because a committed character
         * carries no meta state of its own. Volatile keeps writes visible across threads.
         */
        @Volatile
        private var nativeCtrlPressed = false

        @Volatile
        private var nativeShiftPressed = false

        @Volatile
        private var nativeAltPressed = false

        @Volatile
        private var nativeMetaPressed = false

        /**
         * Replaced as a whole set by setActiveShortcutCombos and never mutated in place here, so a
         * reader on another thread sees either the old set or the new one.
         */
        @Volatile
        private var activeShortcutCombos: Set<ShortcutCombo> = defaultShortcutCombos()

        /**
         * Previous event's signature and time for de-duplication; a time of zero means none yet,
         * which the duplicate check treats as no match.
         */
        private var lastHardwareEventSignature: HardwareEventSignature? = null
        private var lastHardwareEventTime: Long = 0L

        /**
         * A modifier key's own event sets its flag on any action other than ACTION_UP, so
         * ACTION_MULTIPLE counts as pressed, clears it on ACTION_UP, then returns. Other keys only
         * raise flags, on ACTION_DOWN when the event's meta state shows that modifier. They never
         * clear one, so a flag stays set until that modifier's ACTION_UP or resetModifierState.
         */
        fun updateModifierState(event: KeyEvent) {
            val isCtrlKey = event.keyCode == KeyEvent.KEYCODE_CTRL_LEFT || event.keyCode == KeyEvent.KEYCODE_CTRL_RIGHT
            val isShiftKey = event.keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || event.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
            val isAltKey = event.keyCode == KeyEvent.KEYCODE_ALT_LEFT || event.keyCode == KeyEvent.KEYCODE_ALT_RIGHT
            val isMetaKey =
                event.keyCode == KeyEvent.KEYCODE_META_LEFT || event.keyCode == KeyEvent.KEYCODE_META_RIGHT

            if (isCtrlKey) {
                nativeCtrlPressed = event.action != KeyEvent.ACTION_UP
                return
            }

            if (isShiftKey) {
                nativeShiftPressed = event.action != KeyEvent.ACTION_UP
                return
            }

            if (isAltKey) {
                nativeAltPressed = event.action != KeyEvent.ACTION_UP
                return
            }

            if (isMetaKey) {
                nativeMetaPressed = event.action != KeyEvent.ACTION_UP
                return
            }

            if (event.action == KeyEvent.ACTION_DOWN) {
                if (hasCtrl(event)) {
                    nativeCtrlPressed = true
                }
                if (hasShift(event)) {
                    nativeShiftPressed = true
                }
                if (hasAlt(event)) {
                    nativeAltPressed = true
                }
                if (hasMeta(event)) {
                    nativeMetaPressed = true
                }
            }
        }

        /**
         * Called after each emitted shortcut so a still-set flag does not turn the next committed
         * character into a second shortcut; a later modifier key down, or a key whose meta state
         * shows it, sets the flag again.
         */
        private fun resetModifierState() {
            nativeCtrlPressed = false
            nativeShiftPressed = false
            nativeAltPressed = false
            nativeMetaPressed = false
        }

        /**
         * Returns true when the key down was sent to JavaScript as a shortcut, false to let it
         * through. Ctrl, Meta and Alt come only from the event's meta state, while Shift also
         * comes from the tracked flag. Only single non-whitespace characters and the four arrows
         * qualify, and allowAllModifiers skips the active-set check, so even an unmodified letter
         * is then emitted. Example: Ctrl+M maps to 'm' with Ctrl stripped, builds ctrl=true key
         * 'm', matches the defaults, and is emitted and consumed.
         */
        fun consumeFocusedInputShortcutEvent(
            event: KeyEvent,
            allowAllModifiers: Boolean
        ): Boolean {
            if (event.action != KeyEvent.ACTION_DOWN) return false

            val mergedCtrl = hasCtrl(event)
            val mergedMeta = hasMeta(event)
            val mergedAlt = hasAlt(event)
            val mergedShift = hasShift(event) || nativeShiftPressed

            val mappedKey = mapKey(event)
            if (!isShortcutKeyCandidate(mappedKey)) return false

            // The combo carries the normalized lowercase key so mapKey's 'ArrowUp' matches
            // 'arrowup' in the set, while the payload keeps mapKey's original case.
            val combo = ShortcutCombo(
                ctrl = mergedCtrl,
                meta = mergedMeta,
                alt = mergedAlt,
                shift = mergedShift,
                key = normalizeShortcutKey(mappedKey)
            )
            if (!allowAllModifiers && !isActiveShortcutCombo(combo)) return false

            emitInputShortcut(
                mappedKey = mappedKey,
                code = mapCode(event),
                keyCode = event.keyCode,
                ctrlKey = mergedCtrl,
                metaKey = mergedMeta,
                altKey = mergedAlt,
                shiftKey = mergedShift
            )
            resetModifierState()
            return true
        }

        /**
         * Handles one committed character, which carries no meta state, so modifiers come entirely
         * from the tracked flags and Shift is also inferred from an uppercase letter. Without
         * allowAllModifiers, a character with no tracked Ctrl, Meta or Alt is rejected early, so
         * ordinary typing is left alone. Example: 'P' with Ctrl tracked builds ctrl=true,
         * shift=true, key 'p'. No default has shift=true, so it returns false, while 'p' with Ctrl
         * tracked matches and is emitted.
         */
        fun consumeFocusedInputShortcutText(
            text: CharSequence?,
            allowAllModifiers: Boolean
        ): Boolean {
            if (text == null) return false

            val normalizedText = text.toString()
            if (!isShortcutTextCandidate(normalizedText)) return false

            val isUpperLetter =
                normalizedText.length == 1 &&
                    normalizedText[0].isLetter() &&
                    Character.isUpperCase(normalizedText[0])
            if (!allowAllModifiers) {
                if (!nativeCtrlPressed && !nativeMetaPressed && !nativeAltPressed) {
                    return false
                }
            }

            val mergedCtrl = nativeCtrlPressed
            val mergedMeta = nativeMetaPressed
            val mergedAlt = nativeAltPressed
            val mergedShift = nativeShiftPressed || isUpperLetter

            val combo = ShortcutCombo(
                ctrl = mergedCtrl,
                meta = mergedMeta,
                alt = mergedAlt,
                shift = mergedShift,
                key = normalizeShortcutKey(normalizedText)
            )
            if (!allowAllModifiers && !isActiveShortcutCombo(combo)) return false

            // code and keyCode come from per-character tables because there is no KeyEvent here;
            // characters outside them, such as digits, send an empty code and KEYCODE_UNKNOWN.
            emitInputShortcut(
                mappedKey = normalizedText,
                code = mapCodeForShortcutText(normalizedText),
                keyCode = mapKeyCodeForShortcutText(normalizedText),
                ctrlKey = mergedCtrl,
                metaKey = mergedMeta,
                altKey = mergedAlt,
                shiftKey = mergedShift
            )
            resetModifierState()
            return true
        }

        /**
         * Decides whether emitHardwareKeyEvent should run for an event, passing only ACTION_DOWN
         * and ACTION_UP. The duplicate check runs before the focus filter and records every event
         * it sees, so call this once per event. When the focused native id marks the shortcut
         * input but not its settings capture, a non-modifier key without Ctrl, Meta or Alt is
         * forwarded only if it is a navigation or control key. Plain letters, including
         * Shift+letter since Shift is not checked, stay with the input.
         */
        fun shouldEmitHardwareKeyEvent(
            event: KeyEvent,
            focusedNativeId: String?
        ): Boolean {
            if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) {
                return false
            }

            if (isDuplicateHardwareEvent(event)) {
                return false
            }

            // The settings-capture id also begins with the shortcut-input prefix, so it needs its
            // own test to be exempted from the filter.
            val isShortcutInput = focusedNativeId?.startsWith("ew-learn-shortcut-input") == true
            val isSettingsCapture =
                focusedNativeId?.startsWith("ew-learn-shortcut-input-settings-capture") == true
            if (
                isShortcutInput &&
                !isSettingsCapture &&
                !hasCtrl(event) &&
                !hasMeta(event) &&
                !hasAlt(event) &&
                !isModifierKey(event.keyCode)
            ) {
                return isNavigationOrControlKey(event.keyCode)
            }

            return true
        }

        /**
         * Modifier tracking is updated before the context check, so it stays current even when
         * nothing can be sent. ACTION_UP is reported as keyup and ACTION_DOWN as keydown, and
         * other actions return first. The payload's modifiers come from the event alone, not the
         * tracked flags.
         */
        fun emitHardwareKeyEvent(event: KeyEvent) {
            if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) {
                return
            }

            updateModifierState(event)

            val reactContext = reactContextRef ?: return
            if (!reactContext.hasActiveReactInstance()) {
                return
            }

            val mappedKey = mapKey(event)
            val code = mapCode(event)
            val eventType = if (event.action == KeyEvent.ACTION_UP) "keyup" else "keydown"
            val mergedCtrl = event.isCtrlPressed || (event.metaState and KeyEvent.META_CTRL_MASK) != 0
            val mergedMeta = event.isMetaPressed || (event.metaState and KeyEvent.META_META_MASK) != 0
            val mergedAlt = event.isAltPressed || (event.metaState and KeyEvent.META_ALT_MASK) != 0
            val mergedShift = event.isShiftPressed || (event.metaState and KeyEvent.META_SHIFT_MASK) != 0
            emit(
                reactContext = reactContext,
                mappedKey = mappedKey,
                code = code,
                keyCode = event.keyCode,
                eventType = eventType,
                ctrlKey = mergedCtrl,
                metaKey = mergedMeta,
                altKey = mergedAlt,
                shiftKey = mergedShift
            )
        }

        /**
         * Builds the event's signature, compares it with the previous one, then stores the new one
         * whether or not it matched. A match needs equal signatures, both times positive and a gap
         * of 0 to 64 ms; an earlier time gives a negative gap and no match. Each duplicate also
         * becomes the new reference, so copies at 1000, 1040 and 1080 are all dropped after the
         * first, though 1080 is 80 ms from it. With 1000 then 1070, the second event is kept. An
         * auto-repeat has its own repeat count, so held keys keep repeating.
         */
        private fun isDuplicateHardwareEvent(event: KeyEvent): Boolean {
            val signature = HardwareEventSignature(
                keyCode = event.keyCode,
                action = event.action,
                repeatCount = event.repeatCount,
                ctrl = hasCtrl(event),
                meta = hasMeta(event),
                alt = hasAlt(event),
                shift = hasShift(event),
                mappedKey = mapKey(event)
            )
            val eventTime = event.eventTime
            val previousSignature = lastHardwareEventSignature
            val previousEventTime = lastHardwareEventTime
            lastHardwareEventSignature = signature
            lastHardwareEventTime = eventTime
            return previousSignature == signature &&
                eventTime > 0 &&
                previousEventTime > 0 &&
                eventTime - previousEventTime in 0..HARDWARE_EVENT_DEDUPE_WINDOW_MS
        }

        /**
         * Shortcut sending always reports keydown and uses only the LessonHardwareKeyEvent name,
         * unlike emit, which also sends HardwareKeyEvent; no keyup is produced here for a consumed
         * shortcut.
         */
        private fun emitInputShortcut(
            mappedKey: String,
            code: String,
            keyCode: Int,
            ctrlKey: Boolean,
            metaKey: Boolean,
            altKey: Boolean,
            shiftKey: Boolean
        ) {
            val reactContext = reactContextRef ?: return
            if (!reactContext.hasActiveReactInstance()) {
                return
            }
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(
                    "LessonHardwareKeyEvent",
                    createPayload(
                        mappedKey = mappedKey,
                        code = code,
                        keyCode = keyCode,
                        eventType = "keydown",
                        ctrlKey = ctrlKey,
                        metaKey = metaKey,
                        altKey = altKey,
                        shiftKey = shiftKey
                    )
                )
        }

        /**
         * Each modifier test accepts either the KeyEvent accessor or the raw meta-state mask, and
         * the mask covers both the left and right keys.
         */
        private fun hasCtrl(event: KeyEvent): Boolean =
            event.isCtrlPressed || (event.metaState and KeyEvent.META_CTRL_MASK) != 0

        private fun hasShift(event: KeyEvent): Boolean =
            event.isShiftPressed || (event.metaState and KeyEvent.META_SHIFT_MASK) != 0

        private fun hasAlt(event: KeyEvent): Boolean =
            event.isAltPressed || (event.metaState and KeyEvent.META_ALT_MASK) != 0

        private fun hasMeta(event: KeyEvent): Boolean =
            event.isMetaPressed || (event.metaState and KeyEvent.META_META_MASK) != 0

        /**
         * Data-class equality makes this an exact match on all four flags and the normalized key,
         * so one extra modifier such as Shift makes a combo miss.
         */
        private fun isActiveShortcutCombo(combo: ShortcutCombo): Boolean =
            activeShortcutCombos.contains(combo)

        /**
         * An empty set falls back to the defaults, so the active set is never empty.
         */
        private fun setActiveShortcutCombos(shortcuts: Set<ShortcutCombo>) {
            activeShortcutCombos = if (shortcuts.isEmpty()) defaultShortcutCombos() else shortcuts
        }

        /**
         * Six Ctrl-only punctuation and letter shortcuts plus unmodified up and down arrows, with
         * keys stored in normalized lowercase form.
         */
        private fun defaultShortcutCombos(): Set<ShortcutCombo> =
            setOf(
                ShortcutCombo(ctrl = true, meta = false, alt = false, shift = false, key = "'"),
                ShortcutCombo(ctrl = true, meta = false, alt = false, shift = false, key = ";"),
                ShortcutCombo(ctrl = true, meta = false, alt = false, shift = false, key = "m"),
                ShortcutCombo(ctrl = true, meta = false, alt = false, shift = false, key = "p"),
                ShortcutCombo(ctrl = true, meta = false, alt = false, shift = false, key = "f"),
                ShortcutCombo(ctrl = true, meta = false, alt = false, shift = false, key = "="),
                ShortcutCombo(ctrl = false, meta = false, alt = false, shift = false, key = "arrowup"),
                ShortcutCombo(ctrl = false, meta = false, alt = false, shift = false, key = "arrowdown")
            )

        /**
         * Splits on '+', trims and drops empty parts, then sets a flag for each modifier word,
         * matched case-insensitively. Any other part becomes the key, and the last such part wins.
         * Example: ' Ctrl + Shift + P ' gives ctrl=true, shift=true, key 'p'. A plus key cannot be
         * named because '+' is the separator: 'Ctrl++' leaves only 'Ctrl', the key stays blank and
         * null is returned, as for a string of modifiers alone.
         */
        private fun parseShortcutCombo(rawValue: String?): ShortcutCombo? {
            if (rawValue.isNullOrBlank()) return null

            val parts = rawValue
                .split("+")
                .map { it.trim() }
                .filter { it.isNotEmpty() }

            if (parts.isEmpty()) return null

            var ctrl = false
            var meta = false
            var alt = false
            var shift = false
            var key = ""

            parts.forEach { part ->
                when (part.lowercase()) {
                    "ctrl", "control" -> ctrl = true
                    "meta", "cmd", "command" -> meta = true
                    "alt", "option" -> alt = true
                    "shift" -> shift = true
                    else -> key = normalizeShortcutKey(part)
                }
            }

            if (key.isBlank()) return null

            return ShortcutCombo(ctrl = ctrl, meta = meta, alt = alt, shift = shift, key = key)
        }

        /**
         * Only the exact spellings Up, Down, Left, Right, Space and Spacebar are renamed, and
         * anything else is lowercased. So 'ArrowUp' and 'arrowup' both become 'arrowup', while
         * 'up' stays 'up'. Parsing and matching both use it, so they compare the same form.
         */
        private fun normalizeShortcutKey(rawKey: String): String = when (rawKey) {
            "Up" -> "arrowup"
            "Down" -> "arrowdown"
            "Left" -> "arrowleft"
            "Right" -> "arrowright"
            "Space", "Spacebar" -> " "
            else -> rawKey.lowercase()
        }

        /**
         * True only for exactly one UTF-16 unit that is not whitespace; a character outside the
         * Basic Multilingual Plane has length 2 and fails.
         */
        private fun isShortcutTextCandidate(normalizedText: String): Boolean =
            normalizedText.length == 1 && normalizedText.none { it.isWhitespace() }

        /**
         * Adds the four arrows to single characters, so 'ArrowLeft' passes after normalization
         * while 'Enter' or 'Tab' does not.
         */
        private fun isShortcutKeyCandidate(mappedKey: String): Boolean =
            isShortcutTextCandidate(mappedKey) ||
                when (normalizeShortcutKey(mappedKey)) {
                    "arrowup", "arrowdown", "arrowleft", "arrowright" -> true
                    else -> false
                }

        /**
         * Lowercases first, so 'P' and 'p' both give KEYCODE_P; any character not listed gives
         * KEYCODE_UNKNOWN.
         */
        private fun mapKeyCodeForShortcutText(normalizedText: String): Int =
            when (normalizedText.lowercase()) {
                ";" -> KeyEvent.KEYCODE_SEMICOLON
                "'" -> KeyEvent.KEYCODE_APOSTROPHE
                "=" -> KeyEvent.KEYCODE_EQUALS
                "-" -> KeyEvent.KEYCODE_MINUS
                "/" -> KeyEvent.KEYCODE_SLASH
                "," -> KeyEvent.KEYCODE_COMMA
                "." -> KeyEvent.KEYCODE_PERIOD
                "a" -> KeyEvent.KEYCODE_A
                "b" -> KeyEvent.KEYCODE_B
                "c" -> KeyEvent.KEYCODE_C
                "d" -> KeyEvent.KEYCODE_D
                "e" -> KeyEvent.KEYCODE_E
                "f" -> KeyEvent.KEYCODE_F
                "g" -> KeyEvent.KEYCODE_G
                "h" -> KeyEvent.KEYCODE_H
                "i" -> KeyEvent.KEYCODE_I
                "j" -> KeyEvent.KEYCODE_J
                "k" -> KeyEvent.KEYCODE_K
                "l" -> KeyEvent.KEYCODE_L
                "m" -> KeyEvent.KEYCODE_M
                "n" -> KeyEvent.KEYCODE_N
                "o" -> KeyEvent.KEYCODE_O
                "p" -> KeyEvent.KEYCODE_P
                "q" -> KeyEvent.KEYCODE_Q
                "r" -> KeyEvent.KEYCODE_R
                "s" -> KeyEvent.KEYCODE_S
                "t" -> KeyEvent.KEYCODE_T
                "u" -> KeyEvent.KEYCODE_U
                "v" -> KeyEvent.KEYCODE_V
                "w" -> KeyEvent.KEYCODE_W
                "x" -> KeyEvent.KEYCODE_X
                "y" -> KeyEvent.KEYCODE_Y
                "z" -> KeyEvent.KEYCODE_Z
                else -> KeyEvent.KEYCODE_UNKNOWN
            }

        /**
         * Matches mapKeyCodeForShortcutText entry for entry but yields browser-style code names;
         * unlisted characters give an empty string.
         */
        private fun mapCodeForShortcutText(normalizedText: String): String =
            when (normalizedText.lowercase()) {
                ";" -> "Semicolon"
                "'" -> "Quote"
                "=" -> "Equal"
                "-" -> "Minus"
                "/" -> "Slash"
                "," -> "Comma"
                "." -> "Period"
                "a" -> "KeyA"
                "b" -> "KeyB"
                "c" -> "KeyC"
                "d" -> "KeyD"
                "e" -> "KeyE"
                "f" -> "KeyF"
                "g" -> "KeyG"
                "h" -> "KeyH"
                "i" -> "KeyI"
                "j" -> "KeyJ"
                "k" -> "KeyK"
                "l" -> "KeyL"
                "m" -> "KeyM"
                "n" -> "KeyN"
                "o" -> "KeyO"
                "p" -> "KeyP"
                "q" -> "KeyQ"
                "r" -> "KeyR"
                "s" -> "KeyS"
                "t" -> "KeyT"
                "u" -> "KeyU"
                "v" -> "KeyV"
                "w" -> "KeyW"
                "x" -> "KeyX"
                "y" -> "KeyY"
                "z" -> "KeyZ"
                else -> ""
            }

        /**
         * Sends the same event under two names, building a fresh payload for each because a
         * WritableMap passed to the bridge is consumed and cannot be sent twice.
         */
        private fun emit(
            reactContext: ReactApplicationContext,
            mappedKey: String,
            code: String,
            keyCode: Int,
            eventType: String,
            ctrlKey: Boolean,
            metaKey: Boolean,
            altKey: Boolean,
            shiftKey: Boolean
        ) {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(
                    "LessonHardwareKeyEvent",
                    createPayload(
                        mappedKey = mappedKey,
                        code = code,
                        keyCode = keyCode,
                        eventType = eventType,
                        ctrlKey = ctrlKey,
                        metaKey = metaKey,
                        altKey = altKey,
                        shiftKey = shiftKey
                    )
                )
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(
                    "HardwareKeyEvent",
                    createPayload(
                        mappedKey = mappedKey,
                        code = code,
                        keyCode = keyCode,
                        eventType = eventType,
                        ctrlKey = ctrlKey,
                        metaKey = metaKey,
                        altKey = altKey,
                        shiftKey = shiftKey
                    )
                )
        }

        /**
         * Field names follow the browser KeyboardEvent properties key, code, keyCode and the four
         * modifier flags, plus eventType holding keydown or keyup.
         */
        private fun createPayload(
            mappedKey: String,
            code: String,
            keyCode: Int,
            eventType: String,
            ctrlKey: Boolean,
            metaKey: Boolean,
            altKey: Boolean,
            shiftKey: Boolean
        ): WritableMap =
            Arguments.createMap().apply {
                putString("key", mappedKey)
                putString("code", code)
                putInt("keyCode", keyCode)
                putString("eventType", eventType)
                putBoolean("ctrlKey", ctrlKey)
                putBoolean("metaKey", metaKey)
                putBoolean("altKey", altKey)
                putBoolean("shiftKey", shiftKey)
            }

        /**
         * Named keys get fixed browser-style names; other keys resolve to the character the layout
         * produces, so Shift+A yields 'A' and Ctrl+A yields 'a'.
         */
        private fun mapKey(event: KeyEvent): String = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
            KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
            KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> "Enter"
            KeyEvent.KEYCODE_ESCAPE -> "Escape"
            KeyEvent.KEYCODE_TAB -> "Tab"
            KeyEvent.KEYCODE_DEL -> "Backspace"
            KeyEvent.KEYCODE_FORWARD_DEL -> "Delete"
            KeyEvent.KEYCODE_SPACE -> " "
            KeyEvent.KEYCODE_APOSTROPHE -> "'"
            KeyEvent.KEYCODE_PERIOD -> "."
            KeyEvent.KEYCODE_COMMA -> ","
            KeyEvent.KEYCODE_MINUS -> "-"
            KeyEvent.KEYCODE_EQUALS -> "="
            KeyEvent.KEYCODE_SLASH -> "/"
            KeyEvent.KEYCODE_SEMICOLON -> ";"
            else -> {
                // Resolve the character with Ctrl, Meta and Alt stripped, keeping Shift; a dead key
                // gives its accent without the combining flag.
                val unicodeChar = event.getUnicodeChar(
                    event.metaState and
                        (KeyEvent.META_CTRL_MASK or KeyEvent.META_META_MASK or KeyEvent.META_ALT_MASK).inv()
                ) and KeyCharacterMap.COMBINING_ACCENT_MASK
                // Keys that produce no character, such as F1, fall back to the key-code name
                // without its prefix, giving 'F1'.
                if (unicodeChar != 0) {
                    String(Character.toChars(unicodeChar))
                } else {
                    KeyEvent.keyCodeToString(event.keyCode).removePrefix("KEYCODE_")
                }
            }
        }

        /**
         * Unlike mapKey, this names the physical key from its key code, ignoring Shift and layout,
         * and tells numpad Enter apart. Unlisted keys keep the full key-code name, so digit 1
         * gives 'KEYCODE_1'.
         */
        private fun mapCode(event: KeyEvent): String = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
            KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
            KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
            KeyEvent.KEYCODE_ENTER -> "Enter"
            KeyEvent.KEYCODE_NUMPAD_ENTER -> "NumpadEnter"
            KeyEvent.KEYCODE_ESCAPE -> "Escape"
            KeyEvent.KEYCODE_TAB -> "Tab"
            KeyEvent.KEYCODE_DEL -> "Backspace"
            KeyEvent.KEYCODE_FORWARD_DEL -> "Delete"
            KeyEvent.KEYCODE_SPACE -> "Space"
            KeyEvent.KEYCODE_APOSTROPHE -> "Quote"
            KeyEvent.KEYCODE_PERIOD -> "Period"
            KeyEvent.KEYCODE_COMMA -> "Comma"
            KeyEvent.KEYCODE_MINUS -> "Minus"
            KeyEvent.KEYCODE_EQUALS -> "Equal"
            KeyEvent.KEYCODE_SLASH -> "Slash"
            KeyEvent.KEYCODE_SEMICOLON -> "Semicolon"
            KeyEvent.KEYCODE_A -> "KeyA"
            KeyEvent.KEYCODE_B -> "KeyB"
            KeyEvent.KEYCODE_C -> "KeyC"
            KeyEvent.KEYCODE_D -> "KeyD"
            KeyEvent.KEYCODE_E -> "KeyE"
            KeyEvent.KEYCODE_F -> "KeyF"
            KeyEvent.KEYCODE_G -> "KeyG"
            KeyEvent.KEYCODE_H -> "KeyH"
            KeyEvent.KEYCODE_I -> "KeyI"
            KeyEvent.KEYCODE_J -> "KeyJ"
            KeyEvent.KEYCODE_K -> "KeyK"
            KeyEvent.KEYCODE_L -> "KeyL"
            KeyEvent.KEYCODE_M -> "KeyM"
            KeyEvent.KEYCODE_N -> "KeyN"
            KeyEvent.KEYCODE_O -> "KeyO"
            KeyEvent.KEYCODE_P -> "KeyP"
            KeyEvent.KEYCODE_Q -> "KeyQ"
            KeyEvent.KEYCODE_R -> "KeyR"
            KeyEvent.KEYCODE_S -> "KeyS"
            KeyEvent.KEYCODE_T -> "KeyT"
            KeyEvent.KEYCODE_U -> "KeyU"
            KeyEvent.KEYCODE_V -> "KeyV"
            KeyEvent.KEYCODE_W -> "KeyW"
            KeyEvent.KEYCODE_X -> "KeyX"
            KeyEvent.KEYCODE_Y -> "KeyY"
            KeyEvent.KEYCODE_Z -> "KeyZ"
            else -> KeyEvent.keyCodeToString(event.keyCode)
        }

        /**
         * Lets the focus filter forward a modifier pressed on its own, even from the shortcut
         * input.
         */
        private fun isModifierKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_CTRL_LEFT ||
                keyCode == KeyEvent.KEYCODE_CTRL_RIGHT ||
                keyCode == KeyEvent.KEYCODE_META_LEFT ||
                keyCode == KeyEvent.KEYCODE_META_RIGHT ||
                keyCode == KeyEvent.KEYCODE_ALT_LEFT ||
                keyCode == KeyEvent.KEYCODE_ALT_RIGHT ||
                keyCode == KeyEvent.KEYCODE_SHIFT_LEFT ||
                keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT

        /**
         * Keys still forwarded from the shortcut input without Ctrl, Meta or Alt; Space is not
         * among them.
         */
        private fun isNavigationOrControlKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_TAB ||
                keyCode == KeyEvent.KEYCODE_ESCAPE ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_DEL ||
                keyCode == KeyEvent.KEYCODE_FORWARD_DEL ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
    }

    /**
     * Match value for shortcuts: data-class equality over all five fields lets sets hold and
     * compare combos.
     */
    private data class ShortcutCombo(
        val ctrl: Boolean,
        val meta: Boolean,
        val alt: Boolean,
        val shift: Boolean,
        val key: String
    )

    /**
     * Identity of a hardware event for de-duplication; event time is kept apart, so two events
     * that differ only in time have equal signatures.
     */
    private data class HardwareEventSignature(
        val keyCode: Int,
        val action: Int,
        val repeatCount: Int,
        val ctrl: Boolean,
        val meta: Boolean,
        val alt: Boolean,
        val shift: Boolean,
        val mappedKey: String
    )
}

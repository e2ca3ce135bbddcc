/*
 * Describes how one character is typed as key events, each subclass's sendKey driving a
 * KeyboardMapper.KeyProcessor through sendKey(code, flag) calls. RegularKey sends its key code
 * with true then false, ShiftKey wraps that pair between left-shift true and false, and
 * UnprintableKey sends the character's ASCII value with true only.
 */
package rs.cc.connection.rdp

import rs.cc.connection.KeyboardMapper

sealed class WinKey(open val asciiRegular: ASCII, open val keyCode: KeyCode = KeyCode.EMPTY_KEY) {
    protected fun sendAsciiKey(processor: KeyboardMapper.KeyProcessor) {
        processor.sendKey(asciiRegular.dec, true)
    }

    protected fun sendWinKey(processor: KeyboardMapper.KeyProcessor) {
        processor.sendKey(keyCode.scanCode, true)
        processor.sendKey(keyCode.scanCode, false)
    }

    abstract fun sendKey(processor: KeyboardMapper.KeyProcessor)

    class ShiftKey(asciiRegular: ASCII, override val keyCode: KeyCode) : WinKey(asciiRegular, keyCode) {
        override fun sendKey(processor: KeyboardMapper.KeyProcessor) {
            // Example for '!': the codes sent are 160 true, 49 true, 49 false, 160 false, so shift
            // stays down across the whole key press.
            processor.sendKey(KeyCode.VK_LSHIFT.scanCode, true)
            super.sendWinKey(processor)
            processor.sendKey(KeyCode.VK_LSHIFT.scanCode, false)
        }
    }

    class RegularKey(asciiRegular: ASCII, override val keyCode: KeyCode) : WinKey(asciiRegular, keyCode) {
        override fun sendKey(processor: KeyboardMapper.KeyProcessor) {
            super.sendWinKey(processor)
        }
    }

    class UnprintableKey(override val asciiRegular: ASCII) : WinKey(asciiRegular) {
        override fun sendKey(processor: KeyboardMapper.KeyProcessor) {
            super.sendAsciiKey(processor)
        }
    }
}

/*
 * Builds two lookup tables for typing text as key presses: asciiScanCode turns an ASCII code into
 * the WinKey that produces it on a US layout, and ruCharacterMap turns a Russian-layout character
 * into the US character on the same physical key. Chaining them lets a Cyrillic character be typed
 * as the matching US key press. The JvmName annotation fixes the Java class name that holds these
 * top-level values.
 */
@file:JvmName("WinKeyKt")

package rs.cc.connection.rdp

/**
 * Only whitespace and punctuation have entries; letters, digits, LF (10) and the separator codes
 * do not, so get returns null for them. Example: '!' is 33, which maps to a ShiftKey on VK_KEY_1,
 * so 160, 49, 49, 160 are sent.
 */
val asciiScanCode: Map<Int, WinKey> =
    mutableMapOf<Int, WinKey>().apply {
        this[ASCII.TAB.dec] = WinKey.RegularKey(ASCII.TAB, KeyCode.VK_TAB)
        this[ASCII.CARRIAGE_RETURN.dec] = WinKey.RegularKey(ASCII.CARRIAGE_RETURN, KeyCode.VK_ENTER)
        this[ASCII.SPACE_BAR.dec] = WinKey.RegularKey(ASCII.SPACE_BAR, KeyCode.VK_SPACE)
        // Shifted symbols reuse the digit-row key they sit on: '!' is Shift+1, '@' Shift+2, '('
        // Shift+9.
        this[ASCII.EXCLAM_SIGN.dec] = WinKey.ShiftKey(ASCII.EXCLAM_SIGN, KeyCode.VK_KEY_1)
        this[ASCII.QUOTES.dec] = WinKey.ShiftKey(ASCII.QUOTES, KeyCode.VK_OEM_7)
        this[ASCII.HASHTAG.dec] = WinKey.ShiftKey(ASCII.HASHTAG, KeyCode.VK_KEY_3)
        this[ASCII.DOLLAR.dec] = WinKey.ShiftKey(ASCII.DOLLAR, KeyCode.VK_KEY_4)
        this[ASCII.PERCENT.dec] = WinKey.ShiftKey(ASCII.PERCENT, KeyCode.VK_KEY_5)
        this[ASCII.AND.dec] = WinKey.ShiftKey(ASCII.AND, KeyCode.VK_KEY_7)
        // Each OEM key carries two characters: the unshifted one is a RegularKey and the shifted
        // one a ShiftKey on the same code, as with apostrophe and quote on VK_OEM_7.
        this[ASCII.APOSTROFEE.dec] = WinKey.RegularKey(ASCII.APOSTROFEE, KeyCode.VK_OEM_7)
        this[ASCII.OPEN_PARENTHESIS.dec] = WinKey.ShiftKey(ASCII.OPEN_PARENTHESIS, KeyCode.VK_KEY_9)
        this[ASCII.CLOSED_PARENTHESIS.dec] = WinKey.ShiftKey(ASCII.CLOSED_PARENTHESIS, KeyCode.VK_KEY_0)
        this[ASCII.STAR.dec] = WinKey.ShiftKey(ASCII.STAR, KeyCode.VK_KEY_8)
        this[ASCII.PLUS.dec] = WinKey.ShiftKey(ASCII.PLUS, KeyCode.VK_OEM_PLUS)
        this[ASCII.COMMA.dec] = WinKey.RegularKey(ASCII.COMMA, KeyCode.VK_OEM_COMMA)
        this[ASCII.MINUS.dec] = WinKey.RegularKey(ASCII.MINUS, KeyCode.VK_OEM_MINUS)
        this[ASCII.DOT.dec] = WinKey.RegularKey(ASCII.DOT, KeyCode.VK_OEM_PERIOD)
        this[ASCII.SLASH.dec] = WinKey.RegularKey(ASCII.SLASH, KeyCode.VK_OEM_2)
        this[ASCII.COLON.dec] = WinKey.ShiftKey(ASCII.COLON, KeyCode.VK_OEM_1)
        this[ASCII.SEMI_COLON.dec] = WinKey.RegularKey(ASCII.SEMI_COLON, KeyCode.VK_OEM_1)
        this[ASCII.OPEN_ANGLE_BRACKET.dec] = WinKey.ShiftKey(ASCII.OPEN_ANGLE_BRACKET, KeyCode.VK_OEM_COMMA)
        this[ASCII.EQUAL.dec] = WinKey.RegularKey(ASCII.EQUAL, KeyCode.VK_OEM_PLUS)
        this[ASCII.CLOSED_ANGLE_BRACKET.dec] = WinKey.ShiftKey(ASCII.CLOSED_ANGLE_BRACKET, KeyCode.VK_OEM_PERIOD)
        this[ASCII.QUESTION_MARK.dec] = WinKey.ShiftKey(ASCII.QUESTION_MARK, KeyCode.VK_OEM_2)
        this[ASCII.AT.dec] = WinKey.ShiftKey(ASCII.AT, KeyCode.VK_KEY_2)
        this[ASCII.OPEN_BRACKET.dec] = WinKey.RegularKey(ASCII.OPEN_BRACKET, KeyCode.VK_OEM_4)
        this[ASCII.BACKWARD_SLASH.dec] = WinKey.RegularKey(ASCII.BACKWARD_SLASH, KeyCode.VK_OEM_5)
        this[ASCII.CLOSED_BRACKET.dec] = WinKey.RegularKey(ASCII.CLOSED_BRACKET, KeyCode.VK_OEM_6)
        this[ASCII.CARET.dec] = WinKey.ShiftKey(ASCII.CARET, KeyCode.VK_KEY_6)
        this[ASCII.UNDERSCORE.dec] = WinKey.ShiftKey(ASCII.UNDERSCORE, KeyCode.VK_OEM_MINUS)
        this[ASCII.BACK_QUOTE.dec] = WinKey.RegularKey(ASCII.BACK_QUOTE, KeyCode.VK_OEM_3)
        this[ASCII.OPEN_CURLY_BRACKET.dec] = WinKey.ShiftKey(ASCII.OPEN_CURLY_BRACKET, KeyCode.VK_OEM_4)
        this[ASCII.PIPE.dec] = WinKey.ShiftKey(ASCII.PIPE, KeyCode.VK_OEM_5)
        this[ASCII.CLOSED_CURLY_BRACKET.dec] = WinKey.ShiftKey(ASCII.CLOSED_CURLY_BRACKET, KeyCode.VK_OEM_6)
        this[ASCII.TILDE.dec] = WinKey.ShiftKey(ASCII.TILDE, KeyCode.VK_OEM_3)
    }

/**
 * Keys are Russian-layout characters and values are the US character on the same physical key,
 * with upper-case letters mapping to upper-case. Characters not listed, such as digits or Latin
 * letters, have no entry.
 */
val ruCharacterMap: HashMap<Char, Char> =
    hashMapOf<Char, Char>().apply {
        this['й'] = 'q'
        this['ц'] = 'w'
        this['у'] = 'e'
        this['к'] = 'r'
        this['е'] = 't'
        this['н'] = 'y'
        this['г'] = 'u'
        this['ш'] = 'i'
        this['щ'] = 'o'
        this['з'] = 'p'
        this['ф'] = 'a'
        this['ы'] = 's'
        this['в'] = 'd'
        this['а'] = 'f'
        this['п'] = 'g'
        this['р'] = 'h'
        this['о'] = 'j'
        this['л'] = 'k'
        this['д'] = 'l'
        this['я'] = 'z'
        this['ч'] = 'x'
        this['с'] = 'c'
        this['м'] = 'v'
        this['и'] = 'b'
        this['т'] = 'n'
        this['ь'] = 'm'
        this['Й'] = 'Q'
        this['Ц'] = 'W'
        this['У'] = 'E'
        this['К'] = 'R'
        this['Е'] = 'T'
        this['Н'] = 'Y'
        this['Г'] = 'U'
        this['Ш'] = 'I'
        this['Щ'] = 'O'
        this['З'] = 'P'
        this['Ф'] = 'A'
        this['Ы'] = 'S'
        this['В'] = 'D'
        this['А'] = 'F'
        this['П'] = 'G'
        this['Р'] = 'H'
        this['О'] = 'J'
        this['Л'] = 'K'
        this['Д'] = 'L'
        this['Я'] = 'Z'
        this['Ч'] = 'X'
        this['С'] = 'C'
        this['М'] = 'V'
        this['И'] = 'B'
        this['Т'] = 'N'
        this['Ь'] = 'M'
        // Keys beyond the letter rows map to punctuation; for example 'Ж' gives ':', which
        // asciiScanCode turns into a ShiftKey on VK_OEM_1 (186).
        this['ё'] = '`'
        this['х'] = '['
        this['ъ'] = ']'
        this['ж'] = ';'
        this['э'] = '\''
        this['б'] = ','
        this['ю'] = '.'
        // Backslash maps to itself, while '.' and ',' map to '/' and '?' because they sit on the
        // key the US layout uses for '/', unshifted and shifted.
        this['\\'] = '\\'
        this['.'] = '/'
        this['Ё'] = '~'
        this['Х'] = '{'
        this['Ъ'] = '}'
        this['Ж'] = ':'
        this['Э'] = '"'
        this['Б'] = '<'
        this['Ю'] = '>'
        // '/' is the shifted backslash key here, which gives the US '|'.
        this['/'] = '|'
        this[','] = '?'
    }

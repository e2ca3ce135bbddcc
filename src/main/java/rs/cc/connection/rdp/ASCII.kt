/*
 * Names ASCII control and punctuation characters by their decimal code; dec is used as the key of
 * the character-to-key table, so each value must equal the character's code point.
 */
package rs.cc.connection.rdp

enum class ASCII(val dec: Int) {
    TAB(9),
    NEW_LINE(10), //LF
    CARRIAGE_RETURN(13), //CR
    FILE_SEPARATOR(28),
    GROUP_SEPARATOR(29),
    RECORD_SEPARATOR(30),
    UNIT_SEPARATOR(31),
    SPACE_BAR(32),
    EXCLAM_SIGN(33), //!
    QUOTES(34), //"
    HASHTAG(35), //#
    DOLLAR(36), //$
    PERCENT(37), //%
    AND(38), //&
    APOSTROFEE(39),// '
    OPEN_PARENTHESIS(40), //(
    CLOSED_PARENTHESIS(41), //)
    STAR(42), //*
    PLUS(43), //+
    COMMA(44), //,
    MINUS(45), //-
    DOT(46), //.
    SLASH(47), //   /
    /**
     * Digits (48–57) and letters are not listed, so the codes jump from SLASH 47 to COLON 58 and
     * from AT 64 to OPEN_BRACKET 91.
     */
    COLON(58), //:
    SEMI_COLON(59),// ; => 0x3B ASCII
    OPEN_ANGLE_BRACKET(60), // <
    EQUAL(61), // =
    CLOSED_ANGLE_BRACKET(62), // >
    QUESTION_MARK(63),// ?  => 0x3F ASCII
    AT(64), //@
    OPEN_BRACKET(91),// [
    BACKWARD_SLASH(92),// \  => 0x5C ASCII
    CLOSED_BRACKET(93), //]
    CARET(94), //^
    UNDERSCORE(95), //_
    BACK_QUOTE(96), //`
    OPEN_CURLY_BRACKET(123),// {
    PIPE(124), // |  => 0x7C ASCII
    CLOSED_CURLY_BRACKET(125), //}
    TILDE(126), // ~
}

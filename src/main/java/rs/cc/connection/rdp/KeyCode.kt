/*
 * Lists the Windows virtual-key codes that WinKey presses; scanCode holds the number passed to the
 * key processor.
 */
package rs.cc.connection.rdp

enum class KeyCode(val scanCode: Int) {
    /**
     * -1 marks a key with no virtual-key code and is WinKey's default keyCode.
     */
    EMPTY_KEY(-1),
    VK_OEM_1(186), //:;
    VK_OEM_2(191), // /?
    VK_OEM_3(192), // `~
    VK_OEM_4(219),//[{
    VK_OEM_5(220),//\|
    VK_OEM_6(221),//]}
    VK_OEM_7(222),// '"
    VK_OEM_PERIOD(190), //.>
    VK_OEM_COMMA(188), // ,< <= 0x3c (less)
    VK_OEM_MINUS(189), // -_ => 0xBD
    VK_OEM_PLUS(187), // =+
    VK_SPACE(32),
    VK_TAB(9),
    VK_ENTER(13),
    VK_KEY_1(49),
    VK_KEY_2(50),
    VK_KEY_3(51),
    VK_KEY_4(52),
    VK_KEY_5(53),
    VK_KEY_6(54),
    VK_KEY_7(55),
    VK_KEY_8(56),
    VK_KEY_9(57),
    VK_KEY_0(48),
    VK_LSHIFT(160)
}

/*
 * Message severity; LegacyMessageStyle maps each to one colour and indents DETAIL chat lines.
 */
package cn.evtenex.trueuuid.bukkit;

public enum Tone {
    SUCCESS,
    INFO,
    WARNING,
    ERROR,
    DETAIL
}

package com.qihoo.gamecenter.sdk.support.netdiagnose.traceroute;

/** Indents diagnosis output: two spaces per level before each line. */
class OutputFormatter {
    static String format(String text, int level) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < level; i++) {
            indent.append("  ");
        }
        return indent + String.valueOf(text).replace("\n", "\n" + indent);
    }
}

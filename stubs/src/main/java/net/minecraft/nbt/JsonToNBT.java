// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.JsonToNBT (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** A small parser for the text form of tags ({a:1b,b:"x",c:[1,2],d:[I;1,2]}). */
public class JsonToNBT {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern TYPED_INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bBsSlL]");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[fFdD]?", Pattern.CASE_INSENSITIVE);

    private final String text;
    private int pos;

    private JsonToNBT(String text) {
        this.text = text;
    }

    /** getTagFromJson: the text must be one compound. */
    public static NBTTagCompound func_180713_a(String json) throws NBTException {
        JsonToNBT parser = new JsonToNBT(json);
        parser.skip();
        NBTTagCompound tag = parser.compound();
        parser.skip();
        if (parser.pos != json.length()) {
            throw parser.error("Trailing data found");
        }
        return tag;
    }

    private NBTException error(String message) {
        return new NBTException(message, text, pos);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean peek(char c) {
        skip();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) throws NBTException {
        skip();
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private NBTTagCompound compound() throws NBTException {
        expect('{');
        NBTTagCompound tag = new NBTTagCompound();
        if (peek('}')) {
            pos++;
            return tag;
        }
        while (true) {
            skip();
            String key = peek('"') || peek('\'') ? quoted() : unquoted();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            expect(':');
            tag.func_74782_a(key, value());
            skip();
            if (peek(',')) {
                pos++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private NBTBase value() throws NBTException {
        skip();
        if (peek('{')) {
            return compound();
        }
        if (peek('[')) {
            return list();
        }
        if (peek('"') || peek('\'')) {
            return new NBTTagString(quoted());
        }
        String token = unquoted();
        if (token.isEmpty()) {
            throw error("Expected value");
        }
        return primitive(token);
    }

    private NBTBase list() throws NBTException {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            List<Long> values = new ArrayList<>();
            if (!peek(']')) {
                while (true) {
                    NBTBase v = value();
                    if (!(v instanceof NBTPrimitive)) {
                        throw error("Invalid array element");
                    }
                    // Any number is taken and narrowed below, so [B;300] stores 44 and [B;1.5]
                    // stores 1, while Minecraft throws unless each element has the array's own
                    // type.
                    values.add(((NBTPrimitive) v).func_150291_c());
                    if (peek(',')) {
                        pos++;
                        continue;
                    }
                    break;
                }
            }
            expect(']');
            if (kind == 'B') {
                byte[] b = new byte[values.size()];
                for (int i = 0; i < b.length; i++) {
                    b[i] = values.get(i).byteValue();
                }
                return new NBTTagByteArray(b);
            }
            if (kind == 'I') {
                int[] a = new int[values.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = values.get(i).intValue();
                }
                return new NBTTagIntArray(a);
            }
            return new NBTTagLongArray(values);
        }
        NBTTagList list = new NBTTagList();
        if (peek(']')) {
            pos++;
            return list;
        }
        while (true) {
            NBTBase v = value();
            if (list.func_74745_c() > 0 && list.func_150303_d() != v.func_74732_a()) {
                throw error("Can't insert " + v + " into list");
            }
            list.func_74742_a(v);
            if (peek(',')) {
                pos++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String quoted() throws NBTException {
        char quote = text.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\') {
                if (pos >= text.length()) {
                    break;
                }
                // Any escaped character is kept as it is here, while Minecraft accepts only a
                // backslash or the quote after a backslash.
                b.append(text.charAt(pos++));
            } else if (c == quote) {
                return b.toString();
            } else {
                b.append(c);
            }
        }
        throw error("Unterminated string");
    }

    private String unquoted() {
        skip();
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Non-ASCII letters and digits pass here, while Minecraft allows only ASCII letters
            // and digits in unquoted text.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+') {
                pos++;
            } else {
                break;
            }
        }
        return text.substring(start, pos);
    }

    private NBTBase primitive(String token) {
        try {
            if (TYPED_INT.matcher(token).matches()) {
                String digits = token.substring(0, token.length() - 1);
                switch (Character.toLowerCase(token.charAt(token.length() - 1))) {
                    case 'b': return new NBTTagByte(Byte.parseByte(digits));
                    case 's': return new NBTTagShort(Short.parseShort(digits));
                    default: return new NBTTagLong(Long.parseLong(digits));
                }
            }
            if (INT.matcher(token).matches()) {
                return new NBTTagInt(Integer.parseInt(token));
            }
            if (DECIMAL.matcher(token).matches()) {
                char last = Character.toLowerCase(token.charAt(token.length() - 1));
                if (last == 'f') {
                    return new NBTTagFloat(Float.parseFloat(token.substring(0, token.length() - 1)));
                }
                if (last == 'd') {
                    return new NBTTagDouble(Double.parseDouble(token.substring(0, token.length() - 1)));
                }
                // Without a suffix, a token with no dot, such as 012 or 1e5, becomes a double
                // here, while Minecraft needs a dot and keeps such a token as a string.
                return new NBTTagDouble(Double.parseDouble(token));
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as text
        }
        if (token.equalsIgnoreCase("true")) {
            return new NBTTagByte((byte) 1);
        }
        if (token.equalsIgnoreCase("false")) {
            return new NBTTagByte((byte) 0);
        }
        return new NBTTagString(token);
    }
}

// Stand-in for Minecraft 1.21.1's MutableComponent: a literal text, or a translation key with
// its arguments filled into %s and %n$s.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");
    private final String text;
    private final Object[] arguments;

    MutableComponent(String text, Object[] arguments) {
        this.text = text;
        this.arguments = arguments;
    }

    /** The translation key, or null for literal text. */
    public String getKey() {
        return arguments == null ? null : text;
    }

    @Override
    public String getString() {
        if (arguments == null) {
            return text;
        }
        Matcher matcher = ARGUMENT.matcher(Language.getInstance().getOrDefault(text));
        StringBuilder result = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
            // An index past the arguments gives empty text here, while the game shows the
            // translated pattern unfilled; %% also stays as written.
            Object argument = index < arguments.length ? arguments[index] : "";
            String value = argument instanceof Component component ? component.getString() : String.valueOf(argument);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(result).toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}

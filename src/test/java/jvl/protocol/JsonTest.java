package jvl.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void nestedMessageSurvivesOneLine() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("ratio", 2.5);
        inner.put("tags", List.of("a", "b"));
        Msg msg = Msg.of("CALL")
            .set("text", "say \"hi\" \\ then\nbye")
            .set("count", 4294967297L)
            .set("ok", true)
            .set("none", null)
            .set("list", Arrays.asList(1L, "two", null))
            .set("args", inner);

        String line = msg.toLine();
        assertFalse(line.contains("\n"));
        Msg back = Msg.fromLine(line);
        assertEquals(msg.raw(), back.raw());
        assertEquals(4294967297L, back.getLong("count", 0));
        assertEquals(List.of("type", "text", "count", "ok", "none", "list", "args"), List.copyOf(back.raw().keySet()));
        back.set("more", 1L); // the parsed map stays writable
    }

    @Test
    void malformedLineThrows() {
        assertThrows(IllegalArgumentException.class, () -> Msg.fromLine("{\"type\":\"PING\",\"n\":"));
    }
}

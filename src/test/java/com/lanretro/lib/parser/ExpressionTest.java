/*
 * Evaluates the predicate language against the sample event EV, with one group per operator
 * family: comparison, like, match, in, null, dates, any, and precedence. Expressions that should
 * fail to parse are checked separately. The remaining cases render parsed trees through SqlSource
 * and convert through the JSON condition form. For that round trip, the original and converted
 * expressions must give the same results on several messages.
 */
package com.lanretro.lib.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleQuery;
import com.lanretro.lib.util.Condition;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ExpressionTest {
    /**
     * EV holds a long beyond int range, a nested map, an accented name, an IPv4 address, an ISO
     * time, a string list and a list of maps.
     */
    static final Message EV = msg("{\"sev\":3,\"big\":5000000000,\"rate\":2.5,\"name\":\"Élise Martin\","
            + "\"proc\":{\"name\":\"sshd\"},\"ip\":\"10.1.2.3\",\"t\":\"2024-05-01T12:00:00Z\",\"on\":true,"
            + "\"tags\":[\"a\",\"b\"],\"items\":[{\"k\":\"x\",\"n\":1},{\"k\":\"y\",\"n\":7}]}");

    /**
     * A parse error becomes an AssertionError, since the static field initialiser cannot throw a
     * checked exception.
     */
    static Message msg(String json) {
        try {
            return new SimpleMessage(JsonParser.to(json));
        } catch (JsonParseException e) {
            throw new AssertionError(e);
        }
    }

    static boolean test(String exp, Message m) {
        return PredicateBuilder.create(exp).apply(m);
    }

    /**
     * The expression is the failure message, so a failing check names itself.
     */
    static void check(String exp, boolean expected) {
        assertEquals(expected, test(exp, EV), exp);
    }

    @Test
    void operatorFamilies() {
        // comparison, with a number, a long, a double, a string (case-blind), a boolean, a nested field
        check("sev == 3 and sev != 4 and sev >= 3 and sev > 2 and sev <= 3 and sev < 4", true);
        // A dotted name reads a nested field, and string equality is case-blind, so 'SSHD' matches
        // sshd.
        check("big > 4999999999 and rate < 2.6 and proc.name == 'SSHD' and on == true", true);
        check("sev > 3", false);
        // like is a case- and accent-blind substring search
        check("name like 'elise' and name like \"MART\" and name nlike 'bob'", true);
        check("name like 'marty'", false);
        // match is a regular expression found anywhere
        check("name match '^é\\w+ m' and proc.name nmatch '^x'", true);
        // in over a set and over an IPv4 mask
        check("sev in [1, 3] and name nin ['a'] and ip in 10.0.0.0/8 and ip nin 10.2.0.0/16", true);
        check("sev in [1, 2] or ip in 11.0.0.0/8", false);
        // null: a missing field
        check("missing == null and sev != null", true);
        check("sev == null", false);
        // datestamps against a date text and epoch milliseconds
        check("t > 2024-05-01T10:00:00Z and t < 2024-05-01T12:00:01Z", true);
        // The date text is compared with the number as epoch milliseconds: 2024-05-01T10:00:00Z is
        // 1714557600000.
        assertTrue(test("ms == 2024-05-01T10:00:00Z", msg("{\"ms\":1714557600000}")));
        // any: a sub-expression over a list of maps, or a value over a list
        check("items any (k == 'y' and n > 5) and tags any 'b'", true);
        // One element must satisfy the whole sub-expression; the x item has n = 1, so this fails.
        check("items any (k == 'x' and n > 5)", false);
        // precedence not > and > or, and parentheses
        check("sev == 1 and sev == 3 or sev == 3", true);
        check("sev == 1 and (sev == 3 or sev == 3)", false);
        // not sev == 1 is true, and not (true or false) is false, so the whole is false; the next
        // line shows keywords are case-blind.
        check("not sev == 1 and not (sev == 3 or on == false)", false);
        check("NOT sev == 1 AND sev == 3", true);
        // an empty expression matches everything
        check("", true);
        check("  ", true);
        // Transmuter's evaluator takes the fields from a function
        assertTrue(Evaluator.evaluate(Parser.parse("proc.name == 'sshd' and x any 1"),
                k -> k.equals("x") ? List.of(1) : "sshd"));
    }

    @Test
    void badExpressions() {
        // The cases are a missing operand, a single =, a missing field, a trailing and, an
        // unclosed parenthesis, an unterminated string, an extra token, an octet over 255 and an
        // unclosed list.
        for (String bad : new String[] { "sev ==", "sev = 1", "== 1", "sev == 1 and", "(sev == 1", "s == 'x",
                "sev == 1 sev", "ip in 300.0.0.0/8", "sev in [1, 2" })
            assertThrows(InvalidExpressionException.class, () -> test(bad, EV), bad);
    }

    @Test
    void sqlSource() {
        // like becomes matches with (?iu) flags, so its text is handed on as a pattern, and an IP
        // mask is quoted.
        assertEquals("(sev >= 3) and ((name matches '(?iu)x.y') or  not ((ip in \"10.0.0.0/8\") and (sev in [1,2])))",
                SqlSource.generate(Parser.parse("sev >= 3 and (name like 'x.y' or not (ip in 10.0.0.0/8 and sev in [1,2]))")));
        // An empty expression renders as true.
        assertEquals("true", SqlSource.generate(Parser.parse("")));
        assertEquals("(name not matches '(?iu)ab') and (x not matches '(?iu)^a')", SqlSource.generate(Parser.parse("name nlike 'ab' and x nmatch '^a'")));
    }

    @Test
    void jsonFormRoundTrip() throws Exception {
        String exp = "(sev >= 3 and name like 'él\"i\\\\se' and name match '\\w+') or not ip in 10.0.0.0/8"
                + " or t > 2024-05-01T10:00:00Z and tags in ['a', \"b\"] and x == null and rate < 2.6 and on != false";
        String json = Condition.toJson(exp);
        assertInstanceOf(Map.class, JsonParser.parse(json));
        String back = ConditionHelper.fromJson(json);
        // Besides EV, the messages hold an escaped quote and backslash in the name, a field
        // holding one tag instead of a list, and a bare IP, so each conversion branch is tested.
        List<Message> msgs = List.of(EV, msg("{\"sev\":4,\"name\":\"EL\\\"I\\\\SE\",\"ip\":\"1.1.1.1\"}"),
                msg("{\"sev\":1,\"ip\":\"10.0.0.1\",\"t\":\"2024-06-01T00:00:00Z\",\"tags\":\"b\",\"rate\":1,\"on\":true}"),
                msg("{\"ip\":\"10.0.0.1\"}"));
        List<Boolean> expected = msgs.stream().map(m -> test(exp, m)).collect(Collectors.toList());
        // Pins the expected results first, so a round trip that broke the original cannot pass by
        // matching it.
        assertEquals(List.of(false, true, true, false), expected);
        assertEquals(expected, msgs.stream().map(m -> test(back, m)).collect(Collectors.toList()), back);
        assertEquals("{}", Condition.toJson(""));
        assertEquals("", ConditionHelper.fromJson("{}"));
        // An unknown operator in the JSON form is rejected.
        assertThrows(InvalidExpressionException.class, () -> ConditionHelper.fromJson("[\"a\", \"~\", 1]"));
    }

    @Test
    void simpleQueryTransform() {
        String json = SimpleQuery.transform("a == 1 and not b like 'x'");
        // not becomes a {"not": [...]} object, and the way back adds parentheses and double
        // quotes.
        assertEquals("{\"and\": [[\"a\",\"==\",1],{\"not\": [[\"b\",\"like\",\"x\"]]}]}", json);
        assertEquals("a == 1 and (not b like \"x\")", SimpleQuery.transform(json));
        assertNull(SimpleQuery.transform(" "));
        assertThrows(IllegalArgumentException.class, () -> SimpleQuery.transform("a =="));
        // Unclosed JSON is rejected.
        assertThrows(IllegalArgumentException.class, () -> SimpleQuery.transform("{\"and\": 1"));
    }
}

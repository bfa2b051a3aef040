/*
 * Pins the exact text that Criteria, CriteriaCompo and CriteriaGroup render. It covers single
 * conditions with quoting, escaping, raw and list values; joined and nested conditions with their
 * AND/OR; and the LDAP prefix form of compos and groups.
 */
package com.solritia.android.framework.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The WHERE clauses DatabaseHandler appends to its SQL. */
public class CriteriaTest {
    @Test
    public void criteriaRenderQuotedEscapedSpecialInAndEmptyValues() {
        // The value is trimmed and its quote doubled, so " O'Neil\n" becomes 'O''Neil';
        // renderWhere adds the WHERE that render leaves off.
        assertEquals("WHERE `name` = 'O''Neil'", new Criteria("name", " O'Neil\n").renderWhere());
        assertEquals("`qty` > '2'", new Criteria("qty", 2, ">").render());
        // TYPE.SPECIAL writes the value unquoted, so it can be an expression such as qty + 1.
        assertEquals("`qty` = qty + 1", new Criteria("qty", "qty + 1", "=", Criteria.TYPE.SPECIAL).render());
        assertEquals("`id` in ('1','2','3')", new Criteria("id", "1,2,3", "in").render());
        // A comma list is split and each item quoted, outer parentheses are dropped, and the
        // operator keeps its case.
        assertEquals("`name` NOT IN ('a','b''c')", new Criteria("name", "(a,b'c)", "NOT IN").render());
        // A null or blank value gives an empty string rather than a bare WHERE.
        assertEquals("", new Criteria("name", null).renderWhere());
        assertEquals("", new Criteria("name", "  ").renderWhere());
        assertEquals("`done` = 'true'", new Criteria("done", true).render());
    }

    @Test
    public void compoAndGroupJoinTheirPartsInParentheses() {
        CriteriaCompo compo = new CriteriaCompo(new Criteria("a", "1"));
        compo.add(new Criteria("b", 2, "<"), "OR");
        compo.add(new Criteria("c", "x"));
        // Parts join with the connector passed to add, or AND when none is passed, and the first
        // part carries no connector.
        assertEquals("WHERE ( `a` = '1' OR `b` < '2' AND `c` = 'x')", compo.renderWhere());

        CriteriaGroup group = new CriteriaGroup(compo);
        group.add(new CriteriaCompo(new Criteria("d", "4")), "OR");
        assertEquals("WHERE ( ( `a` = '1' OR `b` < '2' AND `c` = 'x') OR ( `d` = '4'))", group.renderWhere());
        assertEquals("", new CriteriaCompo().renderWhere());
        assertEquals("", new CriteriaGroup().renderWhere());

        // A part that renders empty (no value) is left out with its AND/OR.
        compo.add(new Criteria("e", null));
        assertEquals("WHERE ( `a` = '1' OR `b` < '2' AND `c` = 'x')", compo.renderWhere());
        assertEquals("", new CriteriaGroup(new CriteriaCompo(new Criteria("e", " "))).renderWhere());
    }

    @Test
    public void compoAndGroupLdapFiltersNestEachJoinOnce() {
        CriteriaCompo compo = new CriteriaCompo(new Criteria("a", "1"));
        compo.add(new Criteria("b", "2"), "OR");
        // In LDAP form each compo writes one operator for its connector: OR gives |, AND gives &.
        assertEquals("( | (a = 1) (b = 2) )", compo.renderLdap());

        CriteriaGroup group = new CriteriaGroup(compo);
        group.add(new CriteriaCompo(new Criteria("c", "3")));
        assertEquals("( & ( | (a = 1) (b = 2) ) (c = 3) )", group.renderLdap());
    }
}

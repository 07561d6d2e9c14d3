/*
 * Unit tests pinning down QueryHelper and Strings behaviour: LIKE escaping, named-parameter
 * rewriting, field listing that skips transient fields, folding rows into a map, and placeholder
 * lookup and substitution. Each test calls static helpers directly with literal inputs and checks
 * the exact result.
 */
package com.calvatro.db.query;

import com.calvatro.db.Strings;
import com.calvatro.db.annotation.Transient;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class QueryHelperTest {

    /**
     * Fixture bean with one field for each way of being transient (the project's Transient, the
     * JPA Transient and the Java transient keyword), besides the plain id and name fields.
     */
    public static class Entity {
        private Long id;
        @Transient
        private String marked;
        @javax.persistence.Transient
        private String jpaMarked;
        private transient String skipped;
        private String name;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getMarked() { return marked; }
        public void setMarked(String marked) { this.marked = marked; }
        public String getJpaMarked() { return jpaMarked; }
        public void setJpaMarked(String jpaMarked) { this.jpaMarked = jpaMarked; }
        public String getSkipped() { return skipped; }
        public void setSkipped(String skipped) { this.skipped = skipped; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    @Test
    void escapesLikeValues() {
        // Slash acts as the escape character, so "50%/x" becomes "50/%//x" before it is wrapped in
        // percent signs; null yields just the two wildcards.
        assertEquals("%50/%//x%", QueryHelper.likeLR("50%/x"));
        assertEquals("ab%", QueryHelper.likeR("ab"));
        assertEquals("%%", QueryHelper.likeLR(null));
    }

    @Test
    void turnsNamedParametersIntoMarkersInOrderOfAppearance() {
        QueryHelper.NamedParamResult result = QueryHelper.parseNamedParams("a=:x and b=:y or c=:x", new String[]{"x", "y"}, new Object[]{1, 2});
        assertEquals("a=? and b=? or c=?", result.getSql());
        assertArrayEquals(new Object[]{1, 2, 1}, result.getValues());
        // Names are listed longest first and out of SQL order, so the result shows that :amount is
        // not matched inside :amountMax and that values follow their order of appearance in the
        // SQL.
        QueryHelper.NamedParamResult prefixed = QueryHelper.parseNamedParams("a >= :amount and a <= :amountMax", new String[]{"amountMax", "amount"}, new Object[]{200, 100});
        assertArrayEquals(new Object[]{100, 200}, prefixed.getValues());
    }

    @Test
    void leavesTransientFieldsOutOfTheDbFields() {
        assertEquals(Sets.newHashSet("id", "name"), Sets.newHashSet(QueryHelper.getDBFieldNames(Entity.class, null)));
        // With a "t." prefix and "id" passed as a further argument, only the prefixed name column
        // remains.
        assertEquals(Arrays.asList("t.name"), Arrays.asList(QueryHelper.getDBFieldNames(Entity.class, "t.", "id")));
    }

    @Test
    void mapsRowsByKeyColumn() {
        Map<Object, Object> map = QueryHelper.listMap2Map(Arrays.asList(ImmutableMap.of("k", 1, "v", "a"), ImmutableMap.of("k", 2, "v", "b")), "k", "v");
        assertEquals(ImmutableMap.of(1, "a", 2, "b"), map);
    }

    @Test
    void findsAndReplacesPlaceholders() {
        assertEquals(Sets.newHashSet("a", "b"), Strings.getPlaceHolders("${a} + ${b} - ${a}"));
        assertEquals("x + 2 - x", Strings.replace("${a} + ${b} - ${a}", ImmutableMap.of("a", "x", "b", 2)));
    }
}

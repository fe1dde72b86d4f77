/*
 * Robolectric tests that build a ComponentRuntime from a few g.a components plus c_2.b(), ask it
 * for h, and check the string h.a() returns. The runtime is given a direct executor, so it runs
 * its work on the test thread and each result is ready when get returns. One test adds an f entry
 * through reflection to the set held in field a of d_2.b(), then takes it out again in a finally
 * block. Other tests check c_2.b()'s declared interfaces, dependency and factory, the case with no
 * versions, and f's equality, hashing, text and null check.
 */
package com.google.firebase.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Dependency;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kotlin.KotlinVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user-agent component (c_2) as the component runtime builds it through its factory (b_2):
 * every registered library version (g) and the registrar's (d_2) entries in one header string.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAgentPublisherTest {

    /**
     * Copies the given components into an array one slot longer and puts c_2.b() in that last
     * slot, so every runtime built here has it; with no arguments the array holds only c_2.b().
     */
    private static h publisher(Component... components) {
        Component[] all = Arrays.copyOf(components, components.length + 1);
        all[components.length] = c_2.b();
        return new ComponentRuntime(Runnable::run, Collections.emptyList(), all).get(h.class);
    }

    @SuppressWarnings("unchecked")
    private static Set registrarEntries() throws Exception {
        // getDeclaredField finds the field even when it is not public, and setAccessible lets the
        // read pass Java's access check.
        Field field = d_2.class.getDeclaredField("a");
        field.setAccessible(true);
        // Field.get returns the reference stored in the field, so add and remove on the result
        // change that set in place; each call goes through d_2.b() again.
        return (Set) field.get(d_2.b());
    }

    @Test
    public void componentProvidesThePublisherFromTheSetOfVersions() {
        Component component = c_2.b();
        assertEquals(Collections.singleton(h.class), component.getProvidedInterfaces());
        assertEquals(Collections.singleton(Dependency.setOf(f.class)), component.getDependencies());
        assertTrue(component.getFactory() instanceof b_2);

        Component version = g.a("fire-core", "19.3.0");
        assertEquals(Collections.singleton(f.class), version.getProvidedInterfaces());
    }

    @Test
    public void joinsEveryRegisteredVersionIntoOneHeader() {
        h publisher = publisher(
                g.a("fire-core", "19.3.0"),
                g.a("fire-fst", "21.4.0"),
                g.a("kotlin", e.a()),
                // The same library twice is one entry of the set.
                g.a("fire-core", "19.3.0"));
        assertTrue(publisher instanceof c_2);

        String header = publisher.a();
        assertEquals(KotlinVersion.CURRENT.toString(), e.a());
        // The header itself is the failure message, so a broken join shows the whole string.
        assertFalse(header,
                header.startsWith(" ") || header.endsWith(" ") || header.contains("  "));
        Set<String> expected = new HashSet<>(
                Arrays.asList("fire-core/19.3.0", "fire-fst/21.4.0", "kotlin/" + e.a()));
        // Comparing as sets ignores the order of the parts; the length check below then shows the
        // duplicate appears once: four components passed, three parts.
        assertEquals(expected, new HashSet<>(Arrays.asList(header.split(" "))));
        assertEquals(3, header.split(" ").length);
    }

    @Test
    public void appendsTheRegistrarEntriesReadOnEachCall() throws Exception {
        h publisher = publisher(g.a("fire-core", "19.3.0"));
        // An empty registrar adds no separator.
        assertEquals("fire-core/19.3.0", publisher.a());

        f entry = f.a("fire-installations", "16.3.0");
        registrarEntries().add(entry);
        // The finally block takes the entry out even when the assertion fails, so neither the read
        // below nor later tests see it.
        try {
            assertEquals("fire-core/19.3.0 fire-installations/16.3.0", publisher.a());
        } finally {
            registrarEntries().remove(entry);
        }
        assertEquals("fire-core/19.3.0", publisher.a());
    }

    @Test
    public void noVersionsGivesAnEmptyHeader() {
        assertEquals("", publisher().a());
    }

    @Test
    public void libraryVersionsAreValues() {
        f version = f.a("fire-core", "19.3.0");
        assertEquals(f.a("fire-core", "19.3.0"), version);
        assertEquals(f.a("fire-core", "19.3.0").hashCode(), version.hashCode());
        assertFalse(version.equals(f.a("fire-core", "19.4.0")));
        assertEquals("LibraryVersion{libraryName=fire-core, version=19.3.0}", version.toString());
        // If f.a returns, the AssertionError is thrown; it is not a NullPointerException, so the
        // catch lets it fail the test.
        try {
            f.a(null, "1");
            throw new AssertionError("a null name was taken");
        } catch (NullPointerException expected) {
            assertEquals("Null libraryName", expected.getMessage());
        }
    }
}

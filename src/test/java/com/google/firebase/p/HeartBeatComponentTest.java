/*
 * Checks that b_2.a() declares c_2 as its interface, one required Context and the factory a_2.a(),
 * and that a ComponentRuntime builds it from the Context registered in the container.
 * RecordingContext wraps the application context and logs every preferences file opened through
 * it, which shows which Context the build used and how often.
 */
package com.google.firebase.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.MissingDependencyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The heartbeat component (b_2) built from a Context by the component runtime through its
 * factory (a_2).
 */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatComponentTest {

    /** A Context that notes the preferences files opened through it. */
    private static class RecordingContext extends ContextWrapper {
        /**
         * Each entry is the file name and the mode joined by a colon.
         */
        final List<String> opened = new ArrayList<>();

        RecordingContext(Context base) {
            super(base);
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            opened.add(name + ":" + mode);
            // Delegates, so the build still gets working preferences.
            return super.getSharedPreferences(name, mode);
        }
    }

    @Test
    public void componentNeedsAContextAndUsesTheSharedFactory() {
        Component component = b_2.a();
        assertEquals(Collections.singleton(c_2.class), component.getProvidedInterfaces());
        assertEquals(Collections.singleton(Dependency.required(Context.class)),
                component.getDependencies());
        // a_2.a() returns the same factory instance each time it is called.
        assertSame(a_2.a(), component.getFactory());
    }

    @Test
    public void isBuiltFromTheContainersContext() {
        RecordingContext context = new RecordingContext(RuntimeEnvironment.getApplication());
        // Runnable::run runs work on the calling thread; the only components are the wrapped
        // Context and b_2.a().
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class), b_2.a());

        Object heartBeat = runtime.get(c_2.class);
        assertTrue(heartBeat instanceof b_2);
        // One instance per container.
        assertSame(heartBeat, runtime.get(c_2.class));
        // Building it opened the heartbeat preferences once, through the given Context.
        assertEquals(Collections.singletonList("FirebaseAppHeartBeat:0"), context.opened);

        // The storage is one per process: a later Context is not used.
        RecordingContext later = new RecordingContext(RuntimeEnvironment.getApplication());
        new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(later, Context.class), b_2.a()).get(c_2.class);
        // A second container with a new Context builds c_2 without reading preferences through
        // that Context.
        assertTrue(later.opened.isEmpty());
    }

    @Test(expected = MissingDependencyException.class)
    public void aContainerWithoutAContextIsRefused() {
        // With no Context registered, the required dependency cannot be met, and the test expects
        // the constructor to throw.
        new ComponentRuntime(Runnable::run, Collections.emptyList(), b_2.a());
    }
}

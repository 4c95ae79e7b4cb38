/*
 * Checks MsgPublisher's buses. Each Module maps to its own bus, and the same bus comes back from
 * with(Module) and from the named accessor. Publishing delivers at once, only to that bus's
 * observers. Duplicate registrations count separately, and an observer added during delivery also
 * receives the message being delivered.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.*;

import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.message.IMessageObserver;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.message.MsgPublisher.Module;
import com.q1.sdk.apm.message.MsgPublisher.MsgBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgPublisherTest {

    @Test
    public void eachModuleHasItsOwnBus() {
        MsgPublisher p = MsgPublisher.get();
        assertSame(p.with(Module.BLOCK), p.blockMsgBus());
        assertSame(p.with(Module.CRASH), p.crashMsgBus());
        assertSame(p.with(Module.REPORT), p.reportMsgBus());
        // ORDINARY has no instance accessor; its bus comes from the static getOrdinaryMsgBus.
        assertSame(p.with(Module.ORDINARY), MsgPublisher.getOrdinaryMsgBus());
        assertNotSame(p.crashMsgBus(), p.blockMsgBus());
        assertNotSame(p.reportMsgBus(), MsgPublisher.getOrdinaryMsgBus());

        List<Message> crash = new ArrayList<>();
        List<Message> block = new ArrayList<>();
        p.crashMsgBus().registerObserver(crash::add);
        p.blockMsgBus().registerObserver(block::add);
        Message msg = new Message(Message.Type.CRASH, "boom");
        p.crashMsgBus().publishMsg(msg);
        // Checked right after publishMsg with no wait, so delivery is synchronous; the observer
        // gets the same object.
        assertEquals(1, crash.size());
        assertSame(msg, crash.get(0));
        assertTrue(block.isEmpty());
    }

    @Test
    public void duplicatesCountAndLateObserversAreNotified() {
        MsgBus bus = MsgPublisher.get().reportMsgBus();
        int[] calls = new int[2];
        IMessageObserver twice = m -> calls[0]++;
        bus.registerObserver(twice);
        // The second registration is kept, so one publish calls the observer twice.
        bus.registerObserver(twice);
        bus.publishMsg(new Message(Message.Type.REPORT));
        assertEquals(2, calls[0]);
        // Each unregister removes one registration: true, then true, then false once none is left.
        assertTrue(bus.unRegisterObserver(twice));
        bus.publishMsg(new Message(Message.Type.REPORT));
        assertEquals(3, calls[0]);
        assertTrue(bus.unRegisterObserver(twice));
        assertFalse(bus.unRegisterObserver(twice));

        // An observer added while a message is delivered gets that same message.
        IMessageObserver late = m -> calls[1]++;
        // This observer registers late while a message is being delivered.
        IMessageObserver adder = m -> bus.registerObserver(late);
        bus.registerObserver(adder);
        bus.publishMsg(new Message(Message.Type.REPORT));
        bus.unRegisterObserver(adder);
        assertEquals(1, calls[1]);
        // twice is fully unregistered, so its count stays at 3.
        assertEquals(3, calls[0]);
    }
}

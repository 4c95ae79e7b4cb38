/*
 * Gives each Module its own message bus holding an observer list, so a message published on one
 * module reaches only the observers registered on that module. The publisher is a single instance,
 * created when get() first loads its holder class. with() creates a module's bus on first request
 * and returns that same bus afterwards, so register and publish calls for a module share one list.
 * Publishing calls observers in registration order on the caller's thread.
 */
package com.q1.sdk.apm.message;

import com.q1.sdk.apm.bean.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 消息发布者
 */
public class MsgPublisher {

    private static class SingleHolder {
        static MsgPublisher mInstance = new MsgPublisher();
    }

    public static final MsgPublisher get() {
        return SingleHolder.mInstance;
    }

    private MsgPublisher() {
    }

    private Map<Module, MsgBus> mMsgObservers = new HashMap<>();

    /**
     * 不同模块都可以 with 自身特有的消息通道
     * 即每个模块都单独维护自身的 observer 集合
     */

    public MsgBus with(Module module) {
        MsgBus msgBus = null;
        if (!mMsgObservers.containsKey(module)) {
            msgBus = new MsgBus();
            mMsgObservers.put(module, msgBus);
        } else {
            msgBus = mMsgObservers.get(module);
        }
        return msgBus;
    }


    public static MsgBus getOrdinaryMsgBus() {
        return MsgPublisher.get().with(Module.ORDINARY);
    }

    public MsgBus blockMsgBus() {
        return with(Module.BLOCK);
    }

    public MsgBus crashMsgBus() {
        return with(Module.CRASH);
    }

    public MsgBus reportMsgBus() {
        return with(Module.REPORT);
    }


    /**
     * The constructor is private to this inner class, so buses are created only by the publisher's
     * with().
     */
    public class MsgBus {
        private List<IMessageObserver> observerList = new ArrayList<>();

        private MsgBus() {

        }

        public void registerObserver(IMessageObserver messageObserver) {
            observerList.add(messageObserver);
        }

        public boolean unRegisterObserver(IMessageObserver messageObserver) {
            return observerList.remove(messageObserver);
        }

        /**
         * The list size is re-read on every pass, so an observer registered during publishing is
         * called in the same pass.
         */
        public void publishMsg(Message msg) {
            for (int i = 0; i < observerList.size(); i++) {
                IMessageObserver messageObserver = observerList.get(i);
                messageObserver.onReceiveMsg(msg);
                // An observer that unregistered itself left its index to the next one.
                if (!observerList.contains(messageObserver)) {
                    i--;
                }
            }

        }
    }


    public enum Module {
        CRASH,//奔溃
        BLOCK,//卡顿
        REPORT,//事件上报（广义、狭义）
        ORDINARY //普通消息
    }
}

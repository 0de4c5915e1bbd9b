/*
 * Tracks Netty channels so they can be closed together, and once closed keeps the group empty by
 * closing any channel that arrives later.
 */
package com.renvenor.common.network;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;

/**
 * A channel group that, once closed, closes each channel added to it at once instead of keeping it.
 */
public class CleanupChannelGroup extends DefaultChannelGroup {

    private boolean closed;

    public CleanupChannelGroup(String name) {
        super(name);
    }

    @Override
    public synchronized boolean add(Channel channel) {
        // Both add and close hold the group's lock, so no channel can be added between setting the
        // flag and closing the members.
        if (closed) {
            channel.close();
            return false;
        }
        return super.add(channel);
    }

    @Override
    public synchronized ChannelGroupFuture close() {
        closed = true;
        return super.close();
    }
}

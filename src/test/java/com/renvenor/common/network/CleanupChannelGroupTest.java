/*
 * Checks the closed-group behaviour with in-memory local channels. A channel added before close is
 * accepted, while one added after close is refused and closed at once.
 */
package com.renvenor.common.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.junit.Test;

public class CleanupChannelGroupTest {

    @Test
    public void channelAddedAfterCloseIsClosedAndNotKept() {
        // Local channels need no sockets, so this test runs without the network.
        DefaultLocalClientChannelFactory factory = new DefaultLocalClientChannelFactory();
        CleanupChannelGroup group = new CleanupChannelGroup("test");
        Channel before = factory.newChannel(Channels.pipeline());
        assertTrue(group.add(before));
        // Waiting here makes the group close finish before the second channel is added.
        group.close().awaitUninterruptibly();
        Channel after = factory.newChannel(Channels.pipeline());
        assertFalse(group.add(after));
        assertFalse(after.isOpen());
    }
}

/*
 * Checks that H264Decoder starts its codec only after both SPS and PPS have arrived for the
 * current size, and that decoded frames reach the RenderView. Robolectric's shadow codec is
 * registered as a video/avc decoder that copies input to output, and requestRender is overridden
 * so that it counts renders.
 */
package com.zenvonia.p2pComm.opengl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class H264DecoderTest {
	static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, (byte) 0xa8, 0x28, 0x0f, 0x64};
	static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
	static final byte[] AUD = {0, 0, 0, 1, 0x09, (byte) 0xf0};
	static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00};

	@Test
	public void decodedFramesAreRenderedInTheView() throws Exception {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		// The latch needs two render requests, while four frames are sent below.
		final CountDownLatch rendered = new CountDownLatch(2);
		RenderView view = new RenderView(RuntimeEnvironment.getApplication()) {
			public void requestRender() { rendered.countDown(); }
		};
		H264Decoder decoder = new H264Decoder();
		view.setDecoder(decoder);

		// SPS alone does not start the codec, so decodeNal returns false.
		assertFalse(decoder.decodeNal(1, SPS, 320, 240, 0));
		// an access-unit delimiter is no PPS: the codec still waits for one
		assertFalse(decoder.decodeNal(1, AUD, 320, 240, 0));
		assertTrue(decoder.decodeNal(1, PPS, 320, 240, 0));
		assertTrue(decoder.isPlaying());
		for (int i = 0; i < 4; i++) decoder.decodeNal(1, IDR, 320, 240, 0);
		// Fails unless at least two renders arrive within five seconds.
		assertTrue(rendered.await(5, TimeUnit.SECONDS));

		// a new size drops the codec's parameter sets until new ones arrive
		assertFalse(decoder.decodeNal(1, IDR, 640, 480, 0));
		// isPlaying drops together with the parameter sets.
		assertFalse(decoder.isPlaying());
	}
}

/*
 * Draws video frames from a SurfaceTexture-backed external texture onto a full-view quad. Decoders
 * write to the surface. onDrawFrame latches the newest frame and draws it with two matrices: the
 * texture's own transform and an MVP matrix built from zoom and pan. The zoom and pan setters run
 * on other threads, guarded by the object's lock, which onDrawFrame also takes when it reads the
 * MVP matrix. A render is requested only when the zoom changes or resetPipeline runs.
 */
package com.zenvonia.p2pComm.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the frames that reach its surface (an external texture fed by a SurfaceTexture) on a quad
 * scaled by the zoom and moved by the pan offsets. Zoom 1.0 shows the whole picture; the offsets,
 * in view units, never move the zoomed picture's edge into the view.
 */
public class VideoRenderer implements GLSurfaceView.Renderer {
	/**
	 * Positions are multiplied by the zoom and pan matrix, and texture coordinates by the
	 * SurfaceTexture's transform, which corrects the frame's orientation and cropping.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMvp;\nuniform mat4 uTex;\nattribute vec4 aPos;\nattribute vec4 aUv;\nvarying vec2 vUv;\n"
			+ "void main() {\n gl_Position = uMvp * aPos;\n vUv = (uTex * aUv).xy;\n}\n";
	/**
	 * A samplerExternalOES is needed because SurfaceTexture frames can only be sampled through the
	 * external image extension.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
			+ "uniform samplerExternalOES sTex;\nvarying vec2 vUv;\n"
			+ "void main() {\n gl_FragColor = texture2D(sTex, vUv);\n}\n";
	// x, y, u, v for a triangle strip over the whole view
	private static final float[] QUAD = { -1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1 };

	private final GLSurfaceView view;
	/**
	 * Created detached from any GL context, so it can exist before the GL thread runs;
	 * onSurfaceCreated attaches it.
	 */
	final SurfaceTexture texture = new SurfaceTexture(false);
	final Surface surface = new Surface(texture);
	private final float[] mvp = new float[16];
	private final float[] texMatrix = new float[16];
	/**
	 * A direct buffer in native byte order is required for glVertexAttribPointer to read the data
	 * from Java.
	 */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
	private int program;

	float zoom = 1.0F;
	float offsetX = 0.0F;
	float offsetY = 0.0F;

	VideoRenderer(GLSurfaceView view) {
		this.view = view;
		// Starts as identity so that the first frames fill the view before any zoom is set.
		Matrix.setIdentityM(mvp, 0);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Attaching must happen on the GL thread with the context current, which this callback
		// guarantees.
		texture.attachToGLContext(tex[0]);

		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		// Latches the newest frame into the texture; it must run on the GL thread that the texture
		// is attached to.
		texture.updateTexImage();
		texture.getTransformMatrix(texMatrix);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		// The lock stops resetPipeline on another thread from rewriting mvp halfway through the
		// upload.
		synchronized (this) {
			GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
		}
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
		bindAttribute("aPos", 0);
		bindAttribute("aUv", 2);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void bindAttribute(String name, int offset) {
		int location = GLES20.glGetAttribLocation(program, name);
		quad.position(offset);
		// The stride of 16 bytes spans four floats per vertex, so offset 0 reads x and y, and
		// offset 2 reads u and v.
		GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(location);
	}

	/**
	 * Adds the step to the current zoom; for example, 1.5 with delta 0.5 becomes 2.0, and the
	 * offsets are then clamped to plus or minus 1.0.
	 */
	public synchronized float adjustZoom(float delta) {
		setZoom(zoom + delta);
		return zoom;
	}

	public synchronized void setZoom(float newZoom) {
		zoom = newZoom;
		offsetX = keepInPicture(offsetX);
		offsetY = keepInPicture(offsetY);
		resetPipeline();
	}

	public synchronized float getZoom() {
		return zoom;
	}

	public synchronized void panX(float step) {
		// Only the offset changes here; the matrix is rebuilt and redrawn only when resetPipeline
		// or setZoom runs next.
		offsetX = keepInPicture(offsetX + step);
	}

	public synchronized void panY(float step) {
		offsetY = keepInPicture(offsetY + step);
	}

	private float keepInPicture(float offset) {
		// At zoom 2 the limit is 1, so an offset of 1.4 becomes 1.0; at any zoom of 1 or less the
		// limit is 0, and the picture is centred.
		float limit = Math.max(zoom - 1.0F, 0.0F);
		return Math.max(-limit, Math.min(limit, offset));
	}

	/**
	 * Recomputes the transform from the zoom and offsets and asks the view for a render.
	 */
	public synchronized void resetPipeline() {
		Matrix.setIdentityM(mvp, 0);
		// Because the translation comes before the scale, vertices are scaled first and then
		// moved, so the offsets are in view units whatever the zoom is.
		Matrix.translateM(mvp, 0, offsetX, offsetY, 0.0F);
		Matrix.scaleM(mvp, 0, zoom, zoom, 1.0F);
		view.requestRender();
	}
}

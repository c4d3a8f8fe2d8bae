/*
 * Draws composite frames with EGL and GLES 2.0 onto a caller's window Surface. A still 2D texture
 * fills the frame, then an external OES video texture is alpha-blended over it with a caller-given
 * transform and texture window. The constructor makes the new context current on the calling
 * thread and builds both programs and textures there. drawFrame and release issue GL and EGL calls
 * that need that current context, so they belong on the same thread, with release last.
 */
package app.collage;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * EGL 上下文画在编码器的输入 Surface 上：静态层是一张 2D 纹理，视频层是解码器渲染进去的 OES 外部纹理。
 */
final class EglHelper {
    /**
     * Both programs share this vertex shader: it moves each quad corner by uTransform and passes
     * the texture coordinate on unchanged.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uTransform;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uTransform * aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    /**
     * It declares no uAlpha, so draw's glUniform1f gets location -1 for this program, and GL
     * ignores it.
     */
    private static final String STILL_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";
    /**
     * The extension line is required to sample an external OES texture; only alpha is scaled, so
     * uAlpha 0 leaves the still layer untouched.
     */
    private static final String VIDEO_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "uniform float uAlpha;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(uTexture, vTexCoord);\n"
            + "  gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n"
            + "}\n";

    // 单位矩形，角的顺序与纹理坐标相同：(0,0) (1,0) (0,1) (1,1)
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    // Bitmap 第 0 行在纹理 t=0，所以画面底部取 t=1
    private static final float[] STILL_TEX = {0, 1, 1, 1, 0, 0, 1, 0};

    /**
     * These three stay valid until release, which needs all of them to unbind and destroy.
     */
    public final EGLDisplay eglDisplay;
    public final EGLContext eglContext;
    public final EGLSurface eglSurface;
    /**
     * A 2D texture sampled by the still program; it is created here with no pixel data.
     */
    public final int textureId;
    /**
     * An external OES texture sampled by the video program; only its filtering and wrap modes are
     * set here.
     */
    public final int surfaceTextureId;

    private final int stillProgram;
    private final int videoProgram;
    /**
     * The still layer uses this unchanged matrix, so it covers the full clip square.
     */
    private final float[] identity = new float[16];
    private final FloatBuffer quad = floats(QUAD);
    private final FloatBuffer stillTex = floats(STILL_TEX);
    /**
     * It starts as eight zeros and is overwritten by every drawFrame.
     */
    private final FloatBuffer videoTex = floats(new float[8]);

    /**
     * Order matters: the context must be current before any shader, program or texture call.
     * Failure to initialize, to find a config, or to link throws IllegalStateException.
     */
    EglHelper(Surface surface) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version lands at index 0 and the minor at index 1 of the same array.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("eglInitialize failed");
        }
        // EGL_RECORDABLE_ANDROID asks for a config whose buffers a video encoder can consume; RGBA
        // is 8 bits per channel.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one config is requested; a count of 0 means nothing matched.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("no recordable ES2 config");
        }
        // Client version 2 matches the ES2 bit requested in the config and the GLSL ES 1.00
        // shaders.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // Frames drawn here go to whatever consumes the given Surface.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        stillProgram = buildProgram(STILL_SHADER);
        videoProgram = buildProgram(VIDEO_SHADER);
        textureId = newTexture(GLES20.GL_TEXTURE_2D);
        surfaceTextureId = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        Matrix.setIdentityM(identity, 0);
    }

    /** 静态层铺满画面，视频层按 transform 摆放、在 texCoords 取样并按 alpha 混合。 */
    void drawFrame(float[] transform, float[] texCoords, float alpha) {
        // Clearing to opaque black means any area the video quad does not cover shows the still
        // layer, and black shows only where no layer is drawn.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Blending is off for the still, so it overwrites the cleared frame whatever alpha its
        // texels carry.
        GLES20.glDisable(GLES20.GL_BLEND);
        draw(stillProgram, GLES20.GL_TEXTURE_2D, textureId, identity, stillTex, 1f);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Over-blending: with texel alpha 1 and uAlpha 0.25, the result is 25% video and 75%
        // still.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // put starts at index 0 and rewinds to 0 for the attribute pointer. More than 8 floats
        // overflows the buffer, and fewer leaves the previous frame's tail in place.
        videoTex.put(texCoords).position(0);
        // transform is a column-major 4x4 matrix, since draw passes transpose false.
        draw(videoProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTextureId, transform, videoTex, alpha);
    }

    void release() {
        // Unbinding first lets the surface and context be destroyed at once rather than deferred
        // while still current.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        // This frees the thread's EGL state, then the display; the object cannot draw afterwards.
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
    }

    /**
     * Uniforms and attributes are looked up by name on every call. The quad supplies positions,
     * and texCoords supplies the matching corner coordinates.
     */
    private void draw(int program, int target, int texture, float[] transform, FloatBuffer texCoords, float alpha) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // uTexture reads from unit 0, which glActiveTexture selected just before the bind.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTransform"), 1, false, transform, 0);
        // For the still program this location is -1, so the call has no effect.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        // The four corners in QUAD order form two triangles that cover the clip square before the
        // transform.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Compile status is not checked separately, so a shader compile error shows up as a link
     * failure with its log.
     */
    private static int buildProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    /**
     * Returns the shader name whatever the compile outcome; buildProgram's link check catches
     * failures.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * The texture is left bound to target on return.
     */
    private static int newTexture(int target) {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(target, id[0]);
        // A non-mipmap minification filter is needed because no mipmaps are made; the default
        // filter would leave the texture incomplete.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return id[0];
    }

    /**
     * Four bytes per float, so 8 floats take 32 bytes, stored in native order and rewound for GL
     * to read from the start.
     */
    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}

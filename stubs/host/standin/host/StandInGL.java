// Stand-in for the device's OpenGL ES: a GL10/GL11 that accepts every call and draws nothing.
package standin.host;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GL context that Android's GL thread hands to a Renderer (there it implements
 * GL10 and GL11, so code that checks {@code gl instanceof GL11} takes the same path): every call is
 * accepted and nothing is drawn. Texture and buffer names count up from 1, glGetError always
 * answers GL_NO_ERROR, and glGetIntegerv knows the maximum texture size (2048) and the texture
 * units (2); other queries give 0. One line per method of the two interfaces.
 */
public class StandInGL implements GL11 {

    /**
     * Both glGenTextures and glGenBuffers draw on this one counter, so the two kinds of name never
     * overlap here, whereas GL keeps texture and buffer names in separate namespaces; deletes
     * leave the counter as it is, so no name is handed out twice.
     */
    private int ids;

    private void gen(int n, int[] names, int offset) { for (int i = 0; i < n; i++) names[offset + i] = ++ids; }
    private void gen(int n, IntBuffer names) { for (int i = 0; i < n; i++) names.put(names.position() + i, ++ids); }
    private static int integer(int name) { return name == GL_MAX_TEXTURE_SIZE ? 2048 : name == GL_MAX_TEXTURE_UNITS ? 2 : 0; }

    // GL10
    public void glActiveTexture(int a) {}
    public void glAlphaFunc(int a, float b) {}
    public void glAlphaFuncx(int a, int b) {}
    public void glBindTexture(int a, int b) {}
    public void glBlendFunc(int a, int b) {}
    public void glClear(int a) {}
    public void glClearColor(float a, float b, float c, float d) {}
    public void glClearColorx(int a, int b, int c, int d) {}
    public void glClearDepthf(float a) {}
    public void glClearDepthx(int a) {}
    public void glClearStencil(int a) {}
    public void glClientActiveTexture(int a) {}
    public void glColor4f(float a, float b, float c, float d) {}
    public void glColor4x(int a, int b, int c, int d) {}
    public void glColorMask(boolean a, boolean b, boolean c, boolean d) {}
    public void glColorPointer(int a, int b, int c, Buffer d) {}
    public void glCompressedTexImage2D(int a, int b, int c, int d, int e, int f, int g, Buffer h) {}
    public void glCompressedTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) {}
    public void glCopyTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h) {}
    public void glCopyTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h) {}
    public void glCullFace(int a) {}
    public void glDeleteTextures(int a, int[] b, int c) {}
    public void glDeleteTextures(int a, IntBuffer b) {}
    public void glDepthFunc(int a) {}
    public void glDepthMask(boolean a) {}
    public void glDepthRangef(float a, float b) {}
    public void glDepthRangex(int a, int b) {}
    public void glDisable(int a) {}
    public void glDisableClientState(int a) {}
    public void glDrawArrays(int a, int b, int c) {}
    public void glDrawElements(int a, int b, int c, Buffer d) {}
    public void glEnable(int a) {}
    public void glEnableClientState(int a) {}
    public void glFinish() {}
    public void glFlush() {}
    public void glFogf(int a, float b) {}
    public void glFogfv(int a, float[] b, int c) {}
    public void glFogfv(int a, FloatBuffer b) {}
    public void glFogx(int a, int b) {}
    public void glFogxv(int a, int[] b, int c) {}
    public void glFogxv(int a, IntBuffer b) {}
    public void glFrontFace(int a) {}
    public void glFrustumf(float a, float b, float c, float d, float e, float f) {}
    public void glFrustumx(int a, int b, int c, int d, int e, int f) {}
    public void glGenTextures(int a, int[] b, int c) { gen(a, b, c); }
    public void glGenTextures(int a, IntBuffer b) { gen(a, b); }
    public int glGetError() { return GL_NO_ERROR; }
    /**
     * Writes a single element, even for queries such as GL_VIEWPORT, for which GL fills four.
     */
    public void glGetIntegerv(int a, int[] b, int c) { b[c] = integer(a); }
    public void glGetIntegerv(int a, IntBuffer b) { b.put(b.position(), integer(a)); }
    /**
     * Fixed strings stand in for what the driver reports as its version, vendor, renderer and
     * extensions.
     */
    public String glGetString(int a) { return a == GL_VERSION ? "OpenGL ES-CM 1.1" : a == GL_EXTENSIONS ? "" : "stand-in"; }
    public void glHint(int a, int b) {}
    public void glLightModelf(int a, float b) {}
    public void glLightModelfv(int a, float[] b, int c) {}
    public void glLightModelfv(int a, FloatBuffer b) {}
    public void glLightModelx(int a, int b) {}
    public void glLightModelxv(int a, int[] b, int c) {}
    public void glLightModelxv(int a, IntBuffer b) {}
    public void glLightf(int a, int b, float c) {}
    public void glLightfv(int a, int b, float[] c, int d) {}
    public void glLightfv(int a, int b, FloatBuffer c) {}
    public void glLightx(int a, int b, int c) {}
    public void glLightxv(int a, int b, int[] c, int d) {}
    public void glLightxv(int a, int b, IntBuffer c) {}
    public void glLineWidth(float a) {}
    public void glLineWidthx(int a) {}
    public void glLoadIdentity() {}
    public void glLoadMatrixf(float[] a, int b) {}
    public void glLoadMatrixf(FloatBuffer a) {}
    public void glLoadMatrixx(int[] a, int b) {}
    public void glLoadMatrixx(IntBuffer a) {}
    public void glLogicOp(int a) {}
    public void glMaterialf(int a, int b, float c) {}
    public void glMaterialfv(int a, int b, float[] c, int d) {}
    public void glMaterialfv(int a, int b, FloatBuffer c) {}
    public void glMaterialx(int a, int b, int c) {}
    public void glMaterialxv(int a, int b, int[] c, int d) {}
    public void glMaterialxv(int a, int b, IntBuffer c) {}
    public void glMatrixMode(int a) {}
    public void glMultMatrixf(float[] a, int b) {}
    public void glMultMatrixf(FloatBuffer a) {}
    public void glMultMatrixx(int[] a, int b) {}
    public void glMultMatrixx(IntBuffer a) {}
    public void glMultiTexCoord4f(int a, float b, float c, float d, float e) {}
    public void glMultiTexCoord4x(int a, int b, int c, int d, int e) {}
    public void glNormal3f(float a, float b, float c) {}
    public void glNormal3x(int a, int b, int c) {}
    public void glNormalPointer(int a, int b, Buffer c) {}
    public void glOrthof(float a, float b, float c, float d, float e, float f) {}
    public void glOrthox(int a, int b, int c, int d, int e, int f) {}
    public void glPixelStorei(int a, int b) {}
    public void glPointSize(float a) {}
    public void glPointSizex(int a) {}
    public void glPolygonOffset(float a, float b) {}
    public void glPolygonOffsetx(int a, int b) {}
    public void glPopMatrix() {}
    public void glPushMatrix() {}
    /**
     * Leaves the buffer untouched, where GL fills it with the framebuffer's pixels.
     */
    public void glReadPixels(int a, int b, int c, int d, int e, int f, Buffer g) {}
    public void glRotatef(float a, float b, float c, float d) {}
    public void glRotatex(int a, int b, int c, int d) {}
    public void glSampleCoverage(float a, boolean b) {}
    public void glSampleCoveragex(int a, boolean b) {}
    public void glScalef(float a, float b, float c) {}
    public void glScalex(int a, int b, int c) {}
    public void glScissor(int a, int b, int c, int d) {}
    public void glShadeModel(int a) {}
    public void glStencilFunc(int a, int b, int c) {}
    public void glStencilMask(int a) {}
    public void glStencilOp(int a, int b, int c) {}
    public void glTexCoordPointer(int a, int b, int c, Buffer d) {}
    public void glTexEnvf(int a, int b, float c) {}
    public void glTexEnvfv(int a, int b, float[] c, int d) {}
    public void glTexEnvfv(int a, int b, FloatBuffer c) {}
    public void glTexEnvx(int a, int b, int c) {}
    public void glTexEnvxv(int a, int b, int[] c, int d) {}
    public void glTexEnvxv(int a, int b, IntBuffer c) {}
    public void glTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) {}
    public void glTexParameterf(int a, int b, float c) {}
    public void glTexParameterx(int a, int b, int c) {}
    public void glTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) {}
    public void glTranslatef(float a, float b, float c) {}
    public void glTranslatex(int a, int b, int c) {}
    public void glVertexPointer(int a, int b, int c, Buffer d) {}
    public void glViewport(int a, int b, int c, int d) {}
    // GL11
    public void glGetPointerv(int a, Buffer[] b) {}
    public void glBindBuffer(int a, int b) {}
    public void glBufferData(int a, int b, Buffer c, int d) {}
    public void glBufferSubData(int a, int b, int c, Buffer d) {}
    public void glClipPlanef(int a, float[] b, int c) {}
    public void glClipPlanef(int a, FloatBuffer b) {}
    public void glClipPlanex(int a, int[] b, int c) {}
    public void glClipPlanex(int a, IntBuffer b) {}
    public void glColor4ub(byte a, byte b, byte c, byte d) {}
    public void glColorPointer(int a, int b, int c, int d) {}
    public void glDeleteBuffers(int a, int[] b, int c) {}
    public void glDeleteBuffers(int a, IntBuffer b) {}
    public void glDrawElements(int a, int b, int c, int d) {}
    public void glGenBuffers(int a, int[] b, int c) { gen(a, b, c); }
    public void glGenBuffers(int a, IntBuffer b) { gen(a, b); }
    /**
     * This and the other GL11 state queries below write nothing, so the caller's array or buffer
     * keeps what it already held instead of the queried state.
     */
    public void glGetBooleanv(int a, boolean[] b, int c) {}
    public void glGetBooleanv(int a, IntBuffer b) {}
    public void glGetBufferParameteriv(int a, int b, int[] c, int d) {}
    public void glGetBufferParameteriv(int a, int b, IntBuffer c) {}
    public void glGetClipPlanef(int a, float[] b, int c) {}
    public void glGetClipPlanef(int a, FloatBuffer b) {}
    public void glGetClipPlanex(int a, int[] b, int c) {}
    public void glGetClipPlanex(int a, IntBuffer b) {}
    public void glGetFixedv(int a, int[] b, int c) {}
    public void glGetFixedv(int a, IntBuffer b) {}
    public void glGetFloatv(int a, float[] b, int c) {}
    public void glGetFloatv(int a, FloatBuffer b) {}
    public void glGetLightfv(int a, int b, float[] c, int d) {}
    public void glGetLightfv(int a, int b, FloatBuffer c) {}
    public void glGetLightxv(int a, int b, int[] c, int d) {}
    public void glGetLightxv(int a, int b, IntBuffer c) {}
    public void glGetMaterialfv(int a, int b, float[] c, int d) {}
    public void glGetMaterialfv(int a, int b, FloatBuffer c) {}
    public void glGetMaterialxv(int a, int b, int[] c, int d) {}
    public void glGetMaterialxv(int a, int b, IntBuffer c) {}
    public void glGetTexEnviv(int a, int b, int[] c, int d) {}
    public void glGetTexEnviv(int a, int b, IntBuffer c) {}
    public void glGetTexEnvxv(int a, int b, int[] c, int d) {}
    public void glGetTexEnvxv(int a, int b, IntBuffer c) {}
    public void glGetTexParameterfv(int a, int b, float[] c, int d) {}
    public void glGetTexParameterfv(int a, int b, FloatBuffer c) {}
    public void glGetTexParameteriv(int a, int b, int[] c, int d) {}
    public void glGetTexParameteriv(int a, int b, IntBuffer c) {}
    public void glGetTexParameterxv(int a, int b, int[] c, int d) {}
    public void glGetTexParameterxv(int a, int b, IntBuffer c) {}
    /**
     * Answers true for any name the counter has reached, of either kind and even after deletion,
     * whereas GL answers false for a deleted name.
     */
    public boolean glIsBuffer(int a) { return a > 0 && a <= ids; }
    /**
     * Answers false even after glEnable, which this stub ignores, whereas GL reports whether the
     * capability is on.
     */
    public boolean glIsEnabled(int a) { return false; }
    public boolean glIsTexture(int a) { return a > 0 && a <= ids; }
    public void glNormalPointer(int a, int b, int c) {}
    public void glPointParameterf(int a, float b) {}
    public void glPointParameterfv(int a, float[] b, int c) {}
    public void glPointParameterfv(int a, FloatBuffer b) {}
    public void glPointParameterx(int a, int b) {}
    public void glPointParameterxv(int a, int[] b, int c) {}
    public void glPointParameterxv(int a, IntBuffer b) {}
    public void glPointSizePointerOES(int a, int b, Buffer c) {}
    public void glTexCoordPointer(int a, int b, int c, int d) {}
    public void glTexEnvi(int a, int b, int c) {}
    public void glTexEnviv(int a, int b, int[] c, int d) {}
    public void glTexEnviv(int a, int b, IntBuffer c) {}
    public void glTexParameterfv(int a, int b, float[] c, int d) {}
    public void glTexParameterfv(int a, int b, FloatBuffer c) {}
    public void glTexParameteri(int a, int b, int c) {}
    public void glTexParameteriv(int a, int b, int[] c, int d) {}
    public void glTexParameteriv(int a, int b, IntBuffer c) {}
    public void glTexParameterxv(int a, int b, int[] c, int d) {}
    public void glTexParameterxv(int a, int b, IntBuffer c) {}
    public void glVertexPointer(int a, int b, int c, int d) {}
}

/*
 * Splits a mask mesh given as x,y,z triples into three vertex sets by exact z value (0, 0.5 and
 * 1), and moves texture coordinates from the 0..1 range to -1..1. setMask builds all buffers and
 * counts in one call. The two sub-filters are added to the group, but nothing in this class draws
 * with them.
 */
package com.alterel.xcamera.filter.beauty;

import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

public class MaskGeometry extends FilterGroup {

    /**
     * Vertex counts of the three depth sets; each is its buffer's limit divided by 3.
     */
    private int fullCount;
    private int innerCount;
    private int outerCount;

    private FloatBuffer fullVertices;
    private FloatBuffer innerVertices;
    private FloatBuffer outerVertices;
    private FloatBuffer textureCoords;
    private int textureCoordCount;

    private float[] redColor = new float[] {1.0f,0,0,1.0f};
    private float[] greenColor = new float[] {0,1.0f,0,1.0f};
    private float[] blueColor = new float[] {0,0,1.0f,1.0f};
    private float[] blackColor = new float[] {0,0,0,1.0f};
    private float[] magentaColor = new float[]{1.0f,0,1.0f,1.0f};

    private int frameCount = 0;

    private ColorPointFilter colorPointFilter;
    private SolidColorFilter specialMaskFilter;

    private int pointIndex = 0;

    public MaskGeometry() {
        colorPointFilter = new ColorPointFilter();
        addSubFilter(colorPointFilter);
        specialMaskFilter = new SolidColorFilter();
        addSubFilter(specialMaskFilter);
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    public void setMask(float[] mask, float[] textureCoords) {
        // Example: mask {0,0,0, 1,1,0.5, 2,2,1, 3,3,0} gives 2 full, 1 inner and 1 outer vertex. A
        // vertex with any other z appears in none of the sets.
        this.fullVertices = filterVerticesByDepth(mask,0f);
        this.fullCount = this.fullVertices.limit()/3;

        this.innerVertices = filterVerticesByDepth(mask,0.5f);
        this.innerCount = this.innerVertices.limit()/3;
        this.outerVertices = filterVerticesByDepth(mask,1.0f);
        this.outerCount = this.outerVertices.limit()/3;

        // Working on a copy leaves the caller's textureCoords array unchanged.
        float[] textureCoords2 = new float[textureCoords.length];
        System.arraycopy(textureCoords,0,textureCoords2,0,textureCoords.length);
        // [0,1] 映射到 [-1,1]
        for(int i = 0; i < textureCoords2.length; i++) {
            // Example: 0 maps to -1, 0.5 to 0, and 1 to 1.
            textureCoords2[i] = textureCoords2[i] * 2 - 1;
        }
        this.textureCoords = GlBufferUtils.toFloatBuffer(textureCoords2);
        // Two floats per pair; an odd length leaves the last float out of the count.
        this.textureCoordCount = textureCoords2.length/2;
    }

    // 取出 z 值等于 depth 的顶点 (x,y,z)
    private FloatBuffer filterVerticesByDepth(float[] vertices,float depth) {
        // Floats beyond the last whole triple are ignored. The first pass counts matches so the
        // output array is sized exactly, and the second copies them in order.
        int count = vertices.length/3;
        int n = 0;
        for(int i = 0; i < count; i++) {
            // Exact float equality, so a z of 0.4999 does not match 0.5.
            if(vertices[i*3+2] == depth) {
                n++;
            }
        }

        float[] out = new float[n*3];
        n = 0;
        for(int i = 0; i < count; i++) {
            if(vertices[i*3+2] == depth) {
                out[n*3] = vertices[i*3];
                out[n*3+1] = vertices[i*3+1];
                out[n*3+2] = vertices[i*3+2];
                n++;
            }
        }
        return GlBufferUtils.toFloatBuffer(out);
    }
}

package geometry.camera;

/**
 * A mutable 3x3 matrix, mRC being row R and column C. The operations change this matrix in place.
 */
public class Matrix3 {
    public float m00, m01, m02;
    public float m10, m11, m12;
    public float m20, m21, m22;

    /**
     * A new matrix starts as the identity.
     */
    public Matrix3() {
        setIdentity();
    }

    /**
     * Sets the nine elements row by row: a is the first row, b the second, c the third.
     */
    public void set(float a1, float a2, float a3, float b1, float b2, float b3, float c1, float c2, float c3) {
        // Callers compute all nine values as arguments before this first write. So multiply,
        // invert, add and scale read the old elements, and m may be this very matrix.
        m00 = a1;
        m01 = a2;
        m02 = a3;
        m10 = b1;
        m11 = b2;
        m12 = b3;
        m20 = c1;
        m21 = c2;
        m22 = c3;
    }

    public void setIdentity() {
        set(1, 0, 0, 0, 1, 0, 0, 0, 1);
    }

    /**
     * Takes the elements of m; the two matrices stay separate objects.
     */
    public void copy(Matrix3 m) {
        set(m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22);
    }

    /**
     * this = this x m.
     */
    public void multiply(Matrix3 m) {
        set(m00 * m.m00 + m01 * m.m10 + m02 * m.m20,
                m00 * m.m01 + m01 * m.m11 + m02 * m.m21,
                m00 * m.m02 + m01 * m.m12 + m02 * m.m22,
                m10 * m.m00 + m11 * m.m10 + m12 * m.m20,
                m10 * m.m01 + m11 * m.m11 + m12 * m.m21,
                m10 * m.m02 + m11 * m.m12 + m12 * m.m22,
                m20 * m.m00 + m21 * m.m10 + m22 * m.m20,
                m20 * m.m01 + m21 * m.m11 + m22 * m.m21,
                m20 * m.m02 + m21 * m.m12 + m22 * m.m22);
    }

    public float determinant() {
        // Expansion along the first row. The identity gives 1; diag(2, 3, 4) gives 24.
        return m00 * (m11 * m22 - m12 * m21)
                - m01 * (m10 * m22 - m12 * m20)
                + m02 * (m10 * m21 - m11 * m20);
    }

    /**
     * Replaces this matrix with its inverse (adjugate over determinant). A singular matrix is left
     * as it is.
     */
    public void invert() {
        float det = determinant();
        // Only an exact zero counts as singular. A nearly singular matrix is still inverted and
        // can get very large elements.
        if (det == 0f) {
            return;
        }
        // Dividing once and then multiplying keeps each element at one rounding of the reciprocal.
        float inv = 1f / det;
        set((m11 * m22 - m12 * m21) * inv,
                (m02 * m21 - m01 * m22) * inv,
                (m01 * m12 - m02 * m11) * inv,
                (m12 * m20 - m10 * m22) * inv,
                (m00 * m22 - m02 * m20) * inv,
                (m02 * m10 - m00 * m12) * inv,
                (m10 * m21 - m11 * m20) * inv,
                (m01 * m20 - m00 * m21) * inv,
                (m00 * m11 - m01 * m10) * inv);
    }

    /**
     * Adds m element by element.
     */
    public void add(Matrix3 m) {
        set(m00 + m.m00, m01 + m.m01, m02 + m.m02,
                m10 + m.m10, m11 + m.m11, m12 + m.m12,
                m20 + m.m20, m21 + m.m21, m22 + m.m22);
    }

    /**
     * Multiplies every element by factor.
     */
    public void scale(float factor) {
        set(m00 * factor, m01 * factor, m02 * factor,
                m10 * factor, m11 * factor, m12 * factor,
                m20 * factor, m21 * factor, m22 * factor);
    }
}

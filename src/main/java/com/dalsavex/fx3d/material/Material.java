package com.dalsavex.fx3d.material;

import com.dalsavex.fx3d.geom.Matrix2D;
import com.dalsavex.fx3d.texture.Texture;

/**
 * A colour multiplied with the texture's colour (white when there is no texture), and the
 * transform of the texture coordinates (identity when there is none).
 */
public class Material {
	private Texture _texture;
	/**
	 * Null until set; SceneShader then uses the identity.
	 */
	private Matrix2D _textureMatrix;
	/**
	 * Opaque white, so a material left at its defaults draws the texture unchanged, or white.
	 */
	private final float[] _color = {1.0f, 1.0f, 1.0f, 1.0f};

	public Texture getTexture() {
		return _texture;
	}

	public void setTexture(Texture texture) {
		_texture = texture;
	}

	public Matrix2D getTextureMatrix() {
		return _textureMatrix;
	}

	public void setTextureMatrix(Matrix2D textureMatrix) {
		_textureMatrix = textureMatrix;
	}

	public void setColor(float r, float g, float b, float a) {
		_color[0] = r;
		_color[1] = g;
		_color[2] = b;
		_color[3] = a;
	}

	/**
	 * The material's own array; setColor writes into it in place.
	 */
	public float[] getColor() {
		return _color;
	}
}

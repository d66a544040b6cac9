import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Conversion: 
 * ROTATE_90 = 90
 * ROTATE_180 = 180
 * ROTATE_270 = 270
 * FLIP_HORIZONTAL = 8192
 * FLIP_VERTICAL = 16384
 */
public class Sprite
{
	public int animation;
	public int frame;
	public int x;
	public int y;
	public int kind;
	public int width;
	public int groundLine;
	public Image[] images = null;
	public int[][] anchor = null;           //Coordenadas centrales
	public short[][][] frameBounds = null;  //Caja de colisión
	public short[][][] frameParts = null;   //Partes de cada frame
	public static short[][] sourceRects = null;
	public boolean mirrored = false;
	public boolean visible = true;

	public Sprite(Image[] images, String filename, int kind, int width, int height)
	{
		this.images = images;
		this.kind = kind;
		this.width = width;
		load(filename);
	}

	/**
	 * Reads one unsigned byte per value (0..255): animation count, then per animation its frame
	 * count and anchor X, Y, then per frame a part count, six bound bytes and five bytes per part.
	 * A read past the end gives -1.
	 */
	public final void load(String filename)
	{
		//Definir variables locales
		int animations = 0;
		int frames = 0;
		int parts = 0;

		//Crear lector de archivos
		DataInputStream reader = null;
		try
		{
			reader = new DataInputStream(getClass().getResourceAsStream(filename));

			//Número de animaciones
			animations = reader.read();

			anchor = new int[animations][2];
			frameBounds = new short[animations][][];
			frameParts = new short[animations][][];

			for (int animation = 0; animation < animations; animation++)
			{
				//Número de frames
				frames = reader.read();

				//Obtener el anchor en X,Y
				anchor[animation][0] = reader.read(); //X
				anchor[animation][1] = reader.read(); //Y

				//Definir tamaños de cajas de colisión
				frameBounds[animation] = new short[frames][6];
				frameParts[animation] = new short[frames][];

				for (int frame = 0; frame < frames; frame++)
				{
					//Cantidad de partes utilizadas para formar el actor.
					parts = reader.read();

					//Obtener caja de colision
					for (int part = 0; part < 6; part++)
					{
						frameBounds[animation][frame][part] = (short)reader.read();
					}

					//Cargar los valores para la impresión de las partes del actor
					frameParts[animation][frame] = new short[parts * 5];
					for (int part = 0; part < parts * 5; part += 5)
					{
						frameParts[animation][frame][part + 0] = (short)reader.read(); //Tipo de objeto que la conforma
						frameParts[animation][frame][part + 1] = (short)reader.read(); //ID de parte
						frameParts[animation][frame][part + 2] = (short)reader.read(); //Posicion X
						frameParts[animation][frame][part + 3] = (short)reader.read(); //Posicion Y
						frameParts[animation][frame][part + 4] = (short)reader.read(); //Mirroreo
					}
				}
			}
			reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Bounds are exclusive, so a point on any edge is outside.
	 */
	public final boolean contains(int x, int y, int minX, int minY, int maxX, int maxY)
	{
		if (x > minX && x < maxX)
		{
			if (y > minY && y < maxY)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Strict comparisons, so boxes that only share an edge do not overlap.
	 */
	public final boolean overlaps(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom)
	{
		if (bLeft < aRight)
		{
			if (bTop < aBottom)
			{
				if (bRight > aLeft)
				{
					if (bBottom > aTop)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	* Mover el sprite
	*/
	public void move(int incX, int incY)
	{
		x += incX;
		y += incY;
	}

	/** 
	* Move the sprite to a specified location 
	*/
	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	* Imprimir el sprite
	*/
	public final void draw(Graphics g)
	{
		if (visible)
		{
			// Frame wraps into range, so an animation with no frames would divide by zero.
			short whichImage, which;
			//Si pasa del número máximo de frames, repetir
			frame = frame % frameParts[animation].length;

			//Renderizar en pantalla
			for (int part = 0; part < frameParts[animation][frame].length; part += 5)
			{
				//Imagen de la que se toma la parte
				whichImage = frameParts[animation][frame][part];

				//Definir la parte del gráfico a colocar
				which = frameParts[animation][frame][part + 1];

				//Sacar las coordenadas
				int left = sourceRects[whichImage][(which * 5) + 1];
				// sourceRects holds five shorts per part; entries 1 to 4 are left, top, width and
				// height in the source image.
				int top = sourceRects[whichImage][(which * 5) + 2];
				int width = sourceRects[whichImage][(which * 5) + 3];
				int height = sourceRects[whichImage][(which * 5) + 4];

				//Sacar las coordenadas para la impresión
				int clipX = x + frameParts[animation][frame][part + 2] - frameBounds[animation][frame][0];
				// The horizontal origin is the frame's first bound value, and rows are shifted
				// down by the canvas tile origin.
				int clipY = y + frameParts[animation][frame][part + 3] - frameBounds[animation][frame][1] + MainCanvas.tileOriginY;
				short rotByte = frameParts[animation][frame][part + 4];

				if (mirrored)
				{
					// Mirroring swaps each flip state with its horizontal counterpart (0 and 2, 1
					// and 3, 4 and 5, 6 and 7) and reflects the part's X about the anchor. Rotated
					// parts use height because they lie sideways on screen.
					int clipAnchorX = anchor[animation][0] - frameBounds[animation][frame][0];
					int rest = 0;
					switch (rotByte)
					{
						case 0:
							rotByte = 2;
							rest = anchor[animation][0] - frameParts[animation][frame][part + 2] - width;
							break;
						case 1:
							rotByte = 3;
							rest = anchor[animation][0] - frameParts[animation][frame][part + 2] - width;
							break;
						case 2:
							rotByte = 0;
							rest = anchor[animation][0] - frameParts[animation][frame][part + 2] - width;
							break;
						case 3:
							rotByte = 1;
							rest = anchor[animation][0] - frameParts[animation][frame][part + 2] - width;
							break;
						case 4:
							rotByte = 5;
							rest = anchor[animation][0] - frameParts[animation][frame][part + 2] - height;
							break;
						case 5:
							rotByte = 4;
							rest = anchor[animation][0] - frameParts[animation][frame][part + 2] - height;
							break;
						case 6:
							rotByte = 7;
							rest = anchor[animation][0] - frameParts[animation][frame][part + 2] - height;
							break;
						case 7:
							rotByte = 6;
							rest = anchor[animation][0] - frameParts[animation][frame][part + 2] - height;
							break;
					}
					clipX = x + rest - clipAnchorX;
				}

				//Variables que definen si se mostrará como imagen voltea o rotada
				int xOffset = 0, yOffset = 0, rot = 0;

				// Only the part rectangle is clipped, and the whole image is drawn shifted so the
				// wanted region lands at the clip after the transform. Example: a horizontal flip
				// on a 64-wide image with left 10 and width 16 gives xOffset 38.
				switch (rotByte)
				{
					case 0:
						//No hay reversa ni mirrores
						g.setClip(clipX, clipY, width, height);
						xOffset = left;
						yOffset = top;
						rot = 0;
						break;
					case 1: //Vertical
						g.setClip(clipX, clipY, width, height);
						xOffset = left;
						yOffset = images[whichImage].getHeight() - top - height;
						rot = DirectGraphics.FLIP_VERTICAL;
						break;
					case 2: //Horizontal
						g.setClip(clipX, clipY, width, height);
						xOffset = images[whichImage].getWidth() - left - width;
						yOffset = top;
						rot = DirectGraphics.FLIP_HORIZONTAL;
						break;
					case 3:
						//Voltear ambos.
						g.setClip(clipX, clipY, width, height);
						xOffset = images[whichImage].getWidth() - left - width;
						yOffset = images[whichImage].getHeight() - top - height;
						rot = DirectGraphics.ROTATE_180;
						break;
					case 4:
						//Rotar 270 y voltear horizontal
						g.setClip(clipX, clipY, height, width);
						xOffset = top;
						yOffset = left;
						rot = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
						break;
					case 5:
						//Rotar 270
						g.setClip(clipX, clipY, height, width);
						xOffset = images[whichImage].getHeight() - top - height;
						yOffset = left;
						rot = DirectGraphics.ROTATE_270;
						break;
					case 6:
						//Rotar 90
						g.setClip(clipX, clipY, height, width);
						xOffset = top;
						yOffset = images[whichImage].getWidth() - left - width;
						rot = DirectGraphics.ROTATE_90;
						break;
					case 7:
						//Rotar 90 y voltear horizontal
						g.setClip(clipX, clipY, height, width);
						xOffset = images[whichImage].getHeight() - top - height;
						yOffset = images[whichImage].getWidth() - left - width;
						rot = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
						break;
				}

				// The clip stays set to the last part afterwards.
				DirectGraphics dG = DirectUtils.getDirectGraphics(g);
				dG.drawImage(images[whichImage], clipX - xOffset, clipY - yOffset, Graphics.TOP | Graphics.LEFT, rot);
			}
		}
	}
}

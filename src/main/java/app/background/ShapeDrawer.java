/*
 * Turns a shape code into an Android Path and paints it on a Canvas. draw asks buildPath for the
 * outline, which dispatches on shapeType to one of the shape builders; each centers its figure on
 * (x, y) and scales it by shapeSize, and most also rotate it about that center. draw then fills or
 * strokes it according to filled and adds an extra step for types 13 and 14. shapeType and filled
 * are the only state, set through the setters, applyShapeCode, or the two random factories, which
 * return new drawers instead of changing this one.
 */
package app.background;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import app.core.ProgramSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShapeDrawer {

    /**
     * When true draw fills the path; line-only shapes such as the crosses then cover no area.
     */
    private boolean filled= false;
    /**
     * Chooses the geometry in buildPath and the extra drawing in draw; the default 1 has no case
     * in buildPath and so draws nothing.
     */
    private int shapeType = 1;

    /**
     * ringWidth is read only for shape type 13, and the 0.7 factor for type 14 is applied to
     * shapeSize here rather than in buildPath.
     */
    public void draw(Canvas canvas, int color, float x, float y, float shapeSize, float ringWidth, float rotate)
    {

        // A new Paint per call keeps the xfermode and anti-alias changes below from carrying over
        // into the next draw.
        Paint p= new Paint();
        Path path = buildPath(x, y, shapeSize, rotate);

        p.setColor(color);
        if (filled)
        {
            p.setStyle(Paint.Style.FILL);
        }
        else
        {
            // Stroke width stays at the Paint default of 0, a hairline, except where type 14 sets
            // it.
            p.setStyle(Paint.Style.STROKE);
        }

        switch (shapeType)
        {
            case 13: // cut a circle out of the drawn shape
                canvas.drawPath(path, p);
                // DST_OUT scales existing pixels by one minus the source alpha, so the opaque
                // black disk of radius ringWidth erases the center of the diagonal cross just
                // drawn, and anything else already on the canvas there.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                p.setStyle(Paint.Style.FILL);
                p.setColor(android.graphics.Color.BLACK);
                canvas.drawCircle(x, y, ringWidth, p);
                break;

            case 14:
                p.setAntiAlias(true);
                p.setStrokeWidth(1);
                canvas.drawPath(path, p);
                // Half-side is 0.7 × shapeSize × sin 45°; shapeSize 100 gives 70 × 0.7071 ≈ 49.5,
                // putting the corners about 70 from the center, inside the circle of radius 100.
                float aliasedSquareHalfDiag = (float)( (double)(shapeSize * 7f / 10f) * Math.sin( Math.PI / 4.0 )); // 45º
                // Only the inner square is drawn without anti-aliasing; the circle above already
                // went out with it on.
                p.setAntiAlias(false);
                canvas.drawRect(x - aliasedSquareHalfDiag, y - aliasedSquareHalfDiag, x + aliasedSquareHalfDiag, y + aliasedSquareHalfDiag, p);
                break;
            default:
                canvas.drawPath(path, p);
        }

    }

    /**
     * Same arrow as createPointerPath, but 90 degrees is always added to rotate, so even a rotate
     * of 0 turns it.
     */
    public Path createPointerPath90( float x, float y, float shapeSize, float rotate )
    {
        int xp = 0;
        int yp = 0;
        float externalRadius = shapeSize / 2f;
        float centerRadius = (xp + externalRadius) / 2f;
        float xStart = (float) xp + 0f; // 0
        // Each offset is a fixed fraction of externalRadius rounded to whole pixels, so
        // proportions shift slightly at small sizes; createPointerPath traces one set of numbers.
        int xTip = (int) Math.round( externalRadius * 0.08 );
        int xNotchUp = (int) Math.round( externalRadius * 0.25 );
        int xTail = (int) Math.round( externalRadius * 0.30 );
        int xBack = (int) Math.round( externalRadius * 0.45 );
        int yStemHalfDepth = (int) Math.round( externalRadius * 0.13 );
        Path p = new Path();
        p.moveTo(xStart + xTip, yp + centerRadius);
        p.lineTo(xStart, yp + centerRadius - xNotchUp);
        p.lineTo(xStart + externalRadius - xTail, yp + centerRadius - yStemHalfDepth);
        p.lineTo(xStart + externalRadius - xBack, yp + 0f);
        p.lineTo(xStart + externalRadius, yp + centerRadius);
        p.lineTo(xStart + externalRadius - xBack, yp + externalRadius);
        p.lineTo(xStart + externalRadius - xTail, yp + centerRadius + yStemHalfDepth);
        p.lineTo(xStart, yp + centerRadius + xNotchUp);
        p.lineTo(xStart + xTip, yp + centerRadius);
        p.close();
        Matrix mat = new Matrix();
        // Translating by centerRadius lands the local point (centerRadius, centerRadius) on (x,
        // y), and the rotation pivots there, so the arrow turns about that point rather than its
        // corner.
        mat.setTranslate( ( x - centerRadius), (y - centerRadius));
        // Android rotates positive angles clockwise on screen, so the extra 90 turns the rightward
        // rotate-0 arrow to point down.
        mat.postRotate(rotate + 90f,  x, y);
        p.transform(mat);
        return p;

    }

    /**
     * Same arrow as createPointerPath with 180 degrees always added, so a rotate of 0 points it
     * along -x.
     */
    public Path createPointerPath180( float x, float y, float shapeSize, float rotate )
    {
        int xp = 0;
        int yp = 0;
        float externalRadius = shapeSize / 2f;
        float centerRadius = (xp + externalRadius) / 2f;
        float xStart = (float) xp + 0f; // 0
        int xTip = (int) Math.round( externalRadius * 0.08 );
        int xNotchUp = (int) Math.round( externalRadius * 0.25 );
        int xTail = (int) Math.round( externalRadius * 0.30 );
        int xBack = (int) Math.round( externalRadius * 0.45 );
        int yStemHalfDepth = (int) Math.round( externalRadius * 0.13 );
        Path p = new Path();
        p.moveTo(xStart + xTip, yp + centerRadius);
        p.lineTo(xStart, yp + centerRadius - xNotchUp);
        p.lineTo(xStart + externalRadius - xTail, yp + centerRadius - yStemHalfDepth);
        p.lineTo(xStart + externalRadius - xBack,  yp + 0f);
        p.lineTo(xStart + externalRadius, yp + centerRadius);
        p.lineTo(xStart + externalRadius - xBack,  yp + externalRadius);
        p.lineTo(xStart + externalRadius - xTail, yp + centerRadius + yStemHalfDepth);
        p.lineTo(xStart, yp + centerRadius + xNotchUp);
        p.lineTo(xStart + xTip, yp + centerRadius);
        p.close();
        Matrix mat = new Matrix();
        mat.setTranslate( ( x - centerRadius), (y - centerRadius));
        mat.postRotate(rotate + 180f,  x, y);
        p.transform(mat);
        return p;

    }

    /**
     * Builds an arrow whose tip points along +x before rotation; the outline is drawn in a local
     * square of side externalRadius with its corner at (0, 0), then moved onto (x, y).
     */
    public Path createPointerPath( float x, float y, float shapeSize, float rotate )
    {
        int xp = 0;
        int yp = 0;
        float externalRadius = (shapeSize + xp) / 2f;
        float centerRadius = (xp + externalRadius) / 2f;
        float xStart = (float) xp + 0f; // 0
        // Worked numbers: shapeSize 100 gives externalRadius 50 and centerRadius 25, and rounding
        // gives xTip 4, xNotchUp 13, xTail 15, xBack 23 and yStemHalfDepth 7, so the outline runs
        // (4,25), (0,12), (35,18), (27,0), (50,25), (27,50), (35,32), (0,38) and back: a notched
        // tail on the left and the tip at (50,25).
        int xTip = (int) Math.round( externalRadius * 0.08 );
        int xNotchUp = (int) Math.round( externalRadius * 0.25 );
        int xTail = (int) Math.round( externalRadius * 0.30 );
        int xBack = (int) Math.round( externalRadius * 0.45 );
        int yStemHalfDepth = (int) Math.round( externalRadius * 0.13 );
        Path p = new Path();
        p.moveTo( xStart + xTip, yp + centerRadius);
        p.lineTo(xStart, yp + centerRadius - xNotchUp);
        p.lineTo(xStart + externalRadius - xTail, yp + centerRadius - yStemHalfDepth);
        p.lineTo(xStart + externalRadius - xBack,  yp + 0f);
        p.lineTo(xStart + externalRadius, yp + centerRadius);
        p.lineTo(xStart + externalRadius - xBack, yp + externalRadius);
        p.lineTo(xStart + externalRadius - xTail, yp + centerRadius + yStemHalfDepth);
        p.lineTo(xStart, yp + centerRadius + xNotchUp);
        p.lineTo(xStart + xTip, yp + centerRadius);
        p.close();
        Matrix mat = new Matrix();
        mat.setTranslate( ( x - centerRadius), (y - centerRadius));
        // Unlike the three fixed-offset variants, a rotate of 0 leaves only the translation.
        if (rotate != 0f)
            mat.postRotate(rotate,  x, y);
        p.transform(mat);
        return p;

    }

    /**
     * Same arrow as createPointerPath with 270 degrees always added; with clockwise screen
     * rotation, the rotate-0 arrow ends up pointing up.
     */
    public Path createPointerPath270( float x, float y, float shapeSize, float rotate )
    {
        int xp = 0;
        int yp = 0;
        float externalRadius = (shapeSize + xp) / 2f;
        float centerRadius = (xp + externalRadius) / 2f;
        float xStart = (float) xp + 0f; // 0
        int xTip = (int) Math.round( externalRadius * 0.08 );
        int xNotchUp = (int) Math.round( externalRadius * 0.25 );
        int xTail = (int) Math.round( externalRadius * 0.30 );
        int xBack = (int) Math.round( externalRadius * 0.45 );
        int yStemHalfDepth = (int) Math.round( externalRadius * 0.13 );
        Path p = new Path();
        p.moveTo(xStart + xTip, yp + centerRadius);
        p.lineTo(xStart, yp + centerRadius - xNotchUp);
        p.lineTo(xStart + externalRadius - xTail, yp + centerRadius - yStemHalfDepth);
        p.lineTo(xStart + externalRadius - xBack,  yp + 0f);
        p.lineTo(xStart + externalRadius, yp + centerRadius);
        p.lineTo(xStart + externalRadius - xBack, yp + externalRadius );
        p.lineTo(xStart + externalRadius - xTail, yp + centerRadius + yStemHalfDepth);
        p.lineTo(xStart, yp + centerRadius + xNotchUp);
        p.lineTo(xStart + xTip, yp + centerRadius);
        p.close();
        Matrix mat = new Matrix();
        mat.setTranslate( ( x - centerRadius), (y - centerRadius));
        mat.postRotate(rotate + 270f,  x, y);
        p.transform(mat);
        return p;

    }

    /**
     * shapeSize acts as the radius here, and rotate is ignored since a circle looks the same at
     * any angle.
     */
    public Path createCirclePath(float x, float y, float shapeSize, float rotate)
    {
        Path p = new Path();
        p.addCircle( x, y, shapeSize, Path.Direction.CW );
        return p;
    }


    public Path createCrossPath(float x, float y, float shapeSize, float rotate)
    {
        // Axis arms reach shapeSize from the center while each diagonal ends at (±gap, ±gap),
        // about 0.71 × shapeSize away; shapeSize 40 gives axis arms of 40 and diagonal arms of
        // about 28.3.
        float gap = (shapeSize + 0f) / 2f;

        Path p = new Path();
        Path pv = new Path();
        Path ph = new Path();
        Path pd = new Path();
        Path pd2 = new Path();

        pv.moveTo(x, y - shapeSize);
        pv.lineTo( x, y + shapeSize);

        ph.moveTo(x - shapeSize, y);
        ph.lineTo(x + shapeSize, y);

        pd.moveTo(x + gap, y - gap);
        pd.lineTo(x - gap, y + gap);

        pd2.moveTo(x - gap, y - gap);
        pd2.lineTo(x + gap, y + gap);


        // The four segments stay separate open subpaths with nothing joining them, so only a
        // stroke makes them visible.
        p.addPath(pv);
        p.addPath(ph);
        p.addPath(pd);
        p.addPath(pd2);

        if (rotate != 0f)
        {
            Matrix mat = new Matrix();
            // setRotate pivots about (x, y), turning the whole figure in place around its center.
            mat.setRotate(rotate, x, y);
            p.transform(mat);
        }
        return p;
    }

    /**
     * Vertices lie shapeSize away along each axis: a square standing on a corner with
     * half-diagonal shapeSize.
     */
    public Path createDiamondPath(float x, float y, float shapeSize, float rotate)
    {
        Path p = new Path();
        p.moveTo(x, y - shapeSize);
        p.lineTo(x + shapeSize, y);
        p.lineTo(x, y + shapeSize);
        p.lineTo(x - shapeSize, y);
        p.close();

        if (rotate != 0f)
        {
            Matrix mat = new Matrix();
            mat.setRotate(rotate, x, y);
            p.transform(mat);
        }
        return p;
    }

    public Path createDiagonalCrossPath(float x, float y, float shapeSize, float rotate)
    {
        // Rounding shapeSize × sin 45° to whole pixels ends each diagonal about shapeSize from the
        // center so all eight arms match; shapeSize 40 gives 28, an arm length of 28 × 1.414 ≈
        // 39.6.
        float gapDiag = (float) ( Math.round ( ( (double) shapeSize ) * Math.sin( Math.PI / 4.0 ) ) ); // 45º

        Path p = new Path();
        Path pv = new Path();
        Path ph = new Path();
        Path pd = new Path();
        Path pd2 = new Path();

        pv.moveTo(x, y - shapeSize);
        pv.lineTo( x, y + shapeSize);

        ph.moveTo(x - shapeSize, y);
        ph.lineTo(x + shapeSize, y);

        pd.moveTo(x + gapDiag, y - gapDiag);
        pd.lineTo(x - gapDiag, y + gapDiag);

        pd2.moveTo(x - gapDiag, y - gapDiag);
        pd2.lineTo(x + gapDiag, y + gapDiag);


        p.addPath(pv);
        p.addPath(ph);
        p.addPath(pd);
        p.addPath(pd2);

        if (rotate != 0f) {
            Matrix mat = new Matrix();
            mat.setRotate(rotate, x, y);
            p.transform(mat);
        }
        return p;
    }

    /**
     * Traces a parametric heart whose width spans ±shapeSize, sampling one point per degree.
     */
    public Path createHeartPath(float x, float y, float shapeSize, float rotate)
    {
        Path p = new Path();
        int degree_range = 361;
        double x1;
        double y1;
        // i serves as an angle in degrees; the 361 steps run from 0 through 360, so the last point
        // repeats the first and closes the outline without close().
        for (int i = 0; i < degree_range; i++)
        {
            // x follows sin³ and y a cosine sum over 16, which is 5/16 of shapeSize at i = 0 and
            // -17/16 at i = 180; subtracting y1 below suits the downward screen axis, so i = 180
            // gives the lower point, about 1.06 × shapeSize under y.
            x1 = shapeSize * Math.pow(Math.sin(i * 2 * Math.PI / 360), 3);
            y1 = shapeSize * (13 * Math.cos(i * 2 * Math.PI / 360) - 5 * Math.cos(2 * i * 2 * Math.PI / 360) - 2 * Math.cos(3 * (i * 2 * Math.PI / 360)) - Math.cos(4 * i * 2 * Math.PI / 360)) / 16;

            // moveTo starts the contour at the first sample; the lineTo to that same point then
            // adds a zero-length segment.
            if (i == 0)
                p.moveTo(x + (float) x1, y - (float) y1);

            p.lineTo(x + (float) x1, y - (float) y1);
        }
        // With rotate 0 the matrix stays identity, so the transform leaves the path as built.
        Matrix mat = new Matrix();

        if (rotate != 0f)
            mat.postRotate(rotate, x, y);

        p.transform(mat);
        return p;
    }

    /**
     * Returns numShapes new drawers whose types are consecutive entries, cycling, of a random
     * ordering of codes 2 to 14; more than 13 shapes repeat the same order, and 0 returns an empty
     * list.
     */
    public List createRandomShapes(int numShapes)
    {
        Random r = new Random();
        ArrayList arr = new ArrayList();
        ArrayList finalArr = new ArrayList();

        for (int i=2; i < 15; i++)
        {
            arr.add(i);
        }

        while (arr.size() > 0) {
            // The modulo maps the draw into 0..size-1; one code moves per round until arr is
            // empty.
            int k = (r.nextInt( arr.size() + 1) %  arr.size());
            finalArr.add(arr.get(k));
            arr.remove(k);
        }

        // Random start in the shuffled order; since types are then taken consecutively, up to 13
        // drawers never share a code.
        int n = (r.nextInt( finalArr.size() + 1)  % finalArr.size());
        List res = new ArrayList();

        for (int i=0;i<numShapes;i++)
        {
            ShapeDrawer drawer = new ShapeDrawer();
            res.add(drawer);
            int x = (Integer) finalArr.get(n);
            n++;
            drawer.setShapeType(x);
            if (r.nextInt(2) == 0)
                drawer.setFilled(false);
            else
                drawer.setFilled(true);
            // Type 6 is the cross, built only from line segments, so it is forced to stroke
            // whatever the coin flip gave.
            if (drawer.getShapeType() == 6)
                drawer.setFilled(false);
            // Wraps n to 0 after the last code so the next drawer restarts at the front of the
            // shuffled order.
            n %= finalArr.size();
        }
        return res;
    }

    /**
     * Same selection as createRandomShapes but over codes 2 to 8 (circle, diamond, square,
     * pentagram, cross, seven-point star, heart), so more than 7 shapes repeat codes.
     */
    public List createRandomBasicShapes(int numShapes)
    {
        Random r = new Random();
        ArrayList arr = new ArrayList();
        ArrayList finalArr = new ArrayList();

        for (int i=2; i < 9; i++)
        {
            arr.add(i);
        }

        while (arr.size() > 0) {
            int k = (r.nextInt( arr.size() + 1) %  arr.size());
            finalArr.add(arr.get(k));
            arr.remove(k);
        }

        int n = (r.nextInt( finalArr.size() + 1)  % finalArr.size());
        List res = new ArrayList();

        for (int i=0;i<numShapes;i++)
        {
            ShapeDrawer drawer = new ShapeDrawer();
            res.add(drawer);
            int x = (Integer) finalArr.get(n);
            n++;
            drawer.setShapeType(x);
            if (r.nextInt(2) == 0)
                drawer.setFilled(false);
            else
                drawer.setFilled(true);
            if (drawer.getShapeType() == 6)
                drawer.setFilled(false);
            n %= finalArr.size();
        }
        return res;
    }

    /**
     * Type 1 and any code not listed fall through and return the empty Path made above; 2 and 14
     * share the circle, which draw then decorates for 14.
     */
    public Path buildPath(float x, float y, float shapeSize, float rotate)
    {
        Path p = new Path();

        switch(shapeType)
        {
            case 2:
            case 14:
                p = createCirclePath(x, y, shapeSize, rotate); break;
            case 4: p = createSquarePath(x, y, shapeSize, rotate); break;
            case 5: p = createPentagramPath( x, y, shapeSize, rotate); break;
            case 6: p = createCrossPath( x, y, shapeSize, rotate); break;
            case 7: p = createSevenPointStarPath( x, y, shapeSize, rotate); break;
            case 3: p = createDiamondPath( x, y, shapeSize, rotate); break;
            case 13: p = createDiagonalCrossPath( x, y, shapeSize, rotate); break;
            case 8: p = createHeartPath( x, y, shapeSize, rotate); break;
            case 9: p = createPointerPath( x, y, shapeSize, rotate); break;
            case 10: p = createPointerPath180( x, y, shapeSize, rotate); break;
            case 11: p = createPointerPath270( x, y, shapeSize, rotate); break;
            case 12: p = createPointerPath90( x, y, shapeSize, rotate); break;
        }

        return p;
    }

    /**
     * shapeSize is the half-side, so the square measures 2 × shapeSize across before rotation.
     */
    public Path createSquarePath(float x, float y, float shapeSize, float rotate)
    {
        Path p = new Path();
        p.addRect(x - shapeSize, y - shapeSize, x + shapeSize, y + shapeSize, Path.Direction.CW);

        if (rotate != 0f)
        {
            Matrix mat = new Matrix();
            mat.setRotate(rotate, x, y);
            p.transform(mat);
        }
        return p;
    }

    public Path createSevenPointStarPath(float x, float y, float shapeSize, float rotate)
    {
        Path p  = new Path();
        // Inner radius is shapeSize × cos(3π/7)/cos(2π/7) ≈ 0.357 × shapeSize, truncated to int;
        // shapeSize 100 gives 35.
        int interupShape = (int) (Math.cos(1.3463968f) * shapeSize / Math.cos(0.89759785f)); // cos(3pi/7) / cos(2pi/7)

        int[] pex = new int[7];
        int[] pey = new int[7];
        int[] eix = new int[7];
        int[] eiy = new int[7];

        // angles in degrees, converted with the float factor pi/180
        for (int i=0; i<7; i++)
        {
            // Outer point i sits at 90° + i × 360/7 and inner point i half a step (25.71°) earlier
            // at 64.29°, so inner i falls between outer i-1 and outer i; y is subtracted so 90°
            // points up on screen, and each coordinate is rounded to whole pixels.
            pex[i] = (int) Math.round( (double) x + shapeSize * Math.cos( (90f + (360f / 7f) * i) * 0.017453292f ) );
            pey[i] = (int) Math.round( (double) y - shapeSize * Math.sin( (90f + (360f / 7f) * i) * 0.017453292f ) );
            eix[i] = (int) Math.round( (double) x + interupShape * Math.cos( (64.28571f + (360f / 7f) * i) * 0.017453292f ) );
            eiy[i] = (int) Math.round( (double) y - interupShape * Math.sin( (64.28571f + (360f / 7f) * i) * 0.017453292f ) );
        }

        // The outline alternates inner and outer points around the circle; the final inner 0 and
        // outer 0 retrace the first edge before close().
        p.moveTo( (float) eix[0], eiy[0]);
        p.lineTo( (float) pex[0], pey[0] );
        p.lineTo( eix[1], eiy[1] );
        p.lineTo( pex[1], pey[1] );
        p.lineTo( eix[2], eiy[2] );
        p.lineTo( pex[2], pey[2] );
        p.lineTo( eix[3], eiy[3] );
        p.lineTo( pex[3], pey[3] );
        p.lineTo( eix[4], eiy[4] );
        p.lineTo( pex[4], pey[4] );
        p.lineTo( eix[5], eiy[5] );
        p.lineTo( pex[5], pey[5] );
        p.lineTo( eix[6], eiy[6] );
        p.lineTo( pex[6], pey[6] );
        p.lineTo( eix[0], eiy[0] );
        p.lineTo( pex[0], pey[0] );
        p.close();

        if (rotate != 0f)
        {
            Matrix mat = new Matrix();
            mat.setRotate(rotate, x, y);
            p.transform(mat);
        }
        return p;
    }

    public Path createPentagramPath(float x, float y, float shapeSize, float rotate)
    {
        Path p  = new Path();
        // Inner radius is shapeSize × sin(π/10)/cos(π/5) ≈ 0.382 × shapeSize, truncated; shapeSize
        // 100 gives 38. Outer points sit at 90° + 72°·i and inner ones 36° earlier, and unlike the
        // seven-point star, the int casts below truncate coordinates instead of rounding.
        int interupShape = (int) ( Math.sin((float) Math.PI / 10f) * shapeSize / Math.cos( (float) Math.PI / 5f ) ); // sin(pi/10) / cos(pi/5)

        int[] pex = new int[5];
        int[] pey = new int[5];
        int[] eix = new int[5];
        int[] eiy = new int[5];

        // angles in degrees, converted with the float factor pi/180
        for (int i=0; i<5; i++)
        {
            pex[i] = (int) (x + shapeSize * Math.cos( (90 + ((360 / 5) * i)) * 0.017453292f ) );
            pey[i] = (int) (y - shapeSize * Math.sin( (90 + ((360 / 5) * i)) * 0.017453292f ));
            eix[i] = (int) (x + interupShape * Math.cos( (54 + ((360 / 5) * i)) * 0.017453292f ) );
            eiy[i] = (int) (y - interupShape * Math.sin( (54 + ((360 / 5) * i)) * 0.017453292f ));
        }

        p.moveTo( eix[0], eiy[0]);
        p.lineTo( pex[0], pey[0] );
        p.lineTo( eix[1], eiy[1] );
        p.lineTo( pex[1], pey[1] );
        p.lineTo( eix[2], eiy[2] );
        p.lineTo( pex[2], pey[2] );
        p.lineTo( eix[3], eiy[3] );
        p.lineTo( pex[3], pey[3] );
        p.lineTo( eix[4], eiy[4] );
        p.lineTo( pex[4], pey[4] );
        p.lineTo( eix[0], eiy[0] );
        p.lineTo( pex[0], pey[0] );
        p.close();

        if (rotate != 0f)
        {
            Matrix mat = new Matrix();
            mat.setRotate(rotate, x, y);
            p.transform(mat);
        }
        return p;
    }

    public int getShapeType() {
        return shapeType;
    }

    public void setFilled(boolean filled)
    {
        this.filled = filled;
    }

    public void setShapeType(int shapeType)
    {
        this.shapeType = shapeType;
    }

    /**
     * Maps settings.stayTime to a shape: 0 picks type 1, which draws nothing, and keeps filled as
     * it was; 1 to 13 give outlined types 13, 14 and 2 to 12; 14 to 23 give filled types 2, 3, 4,
     * 5, 7, 8 and 9 to 12, leaving out 6, 13 and 14. Other values change neither field.
     */
    public void applyShapeCode(ProgramSettings settings) {

        switch (settings.stayTime) {
            case 0:
                shapeType = 1;
                break;
            case 1:
                shapeType = 13;
                filled = false;
                break;
            case 2:
                shapeType = 14;
                filled = false;
                break;
            case 3: // circle
                shapeType = 2;
                filled = false;
                break;
            case 4: // diamond
                shapeType = 3;
                filled = false;
                break;
            case 5: // square
                shapeType = 4;
                filled = false;
                break;
            case 6: // star
                shapeType = 5;
                filled = false;
                break;
            case 7: // cross
                shapeType = 6;
                filled = false;
                break;
            case 8: // seven point star
                shapeType = 7;
                filled = false;
                break;
            case 9: // heart
                shapeType = 8;
                filled = false;
                break;
            case 10:
                shapeType = 9;
                filled = false;
                break;
            case 11:
                shapeType = 10;
                filled = false;
                break;
            case 12:
                shapeType = 11;
                filled = false;
                break;
            case 13:
                shapeType = 12;
                filled = false;
                break;
            case 14:
                shapeType = 2;
                filled = true;
                break;
            case 15:
                shapeType = 3;
                filled = true;
                break;
            case 16:
                shapeType = 4;
                filled = true;
                break;
            case 17:
                shapeType = 5;
                filled = true;
                break;
            case 18:
                shapeType = 7;
                filled = true;
                break;
            case 19:
                shapeType = 8;
                filled = true;
                break;
            case 20:
                shapeType = 9;
                filled = true;
                break;
            case 21:
                shapeType = 10;
                filled = true;
                break;
            case 22:
                shapeType = 11;
                filled = true;
                break;
            case 23:
                shapeType = 12;
                filled = true;
                break;
        }

    }
}

package com.dalnevex.svg;

import com.dalnevex.svg.raster.SVGTransform;
import com.dalnevex.tiny2d.TinyMatrix;
import com.dalnevex.tiny2d.TinyVector;

class AttributeAnimation {
    int kind;       // attribute kind
    int category;   // 5 transforms, 3 colours, 4 keywords and strings, 2 the rest
    Object base;    // attribute original value
    TinyVector animations; // the SVGAnimationElems animating this attribute
    
    AttributeAnimation(int kind, int category) {
        this.kind = kind;
        this.category = category;
        this.animations = new TinyVector(10);
    }
    
    AttributeAnimation(AttributeAnimation a){
        this.kind = a.kind;
        this.category = a.category;
        this.base = a.base;
        this.animations = new TinyVector(a.animations);
    }
    
    // stores animation node. The (default) order is the insertion order.
    void addAnimation(SVGAnimationElem anim) {
        // Keywords and strings only change in steps: every animation added here gets calcMode 20,
        // discrete.
        if (category == 4) {
            anim.calcMode = 20;
        }
        
        animations.addElement(anim);
    }

    // sorts animations by "begin" time
    private void sortByTime() {
        // This is a bubble sort that swaps only on a strictly later begin time, so animations with
        // equal begin times keep their insertion order.
        boolean done;
        SVGAnimationElem aux;
        int last = animations.count;
        while (--last >= 0) {
            done = true;
            for (int i = 0; i < last; i++) {
                if (((SVGAnimationElem) animations.data[i]).beginTime > ((SVGAnimationElem) animations.data[i + 1]).beginTime) {
                    aux = (SVGAnimationElem) animations.data[i];
                    animations.data[i] = animations.data[i + 1];
                    animations.data[i + 1] = aux;
                    done = false;
                }
            }
            if (done == true) {
                break;
            }
        }
    }

    // Returns the result of one (or concatenated) attribute animation(s) 
    Object computeValue(SVGPlayer renderer) {
        Object val = null;      // real attribute animated value

        switch (category) {
            case 2:
            case 3:
            case 4:
                val = computeObject(renderer);
                break;

            case 5:
                val = computeTransform(renderer);
                break;

            default:
                break;
        }
        return val;
    }

    // Returns the result of one (or concatenated) object animation(s) 
    Object computeObject(SVGPlayer renderer) {
        SVGAnimationElem anim;  // one animation (related to the current attribute)

        sortByTime();
        int last = animations.count - 1;

        if (last < 0) {
            return null;
        }

        // start attribute value is the original attribute value
        Object origVal = base;

        // Every animation is evaluated so that unfinished ones are counted. The last non-null
        // value in begin-time order wins, and the base value remains when none is active.
        for (int k = 0; k <= last; k++) {
            anim = (SVGAnimationElem) animations.data[k];

            if (anim.finished == false) {
                renderer.activeAnimations++;
            }

            Object animVal = anim.animatedValue();

            if (animVal != null) {
                origVal = animVal;
            }
        }

        return origVal;
    }

    // Returns the result of one (or concatenated) transform animation(s) 
    SVGTransform computeTransform(SVGPlayer renderer) {
        SVGAnimationElem anim;  // one animation (related to the current attribute)

        sortByTime();

        int last = animations.count - 1;
        if (last < 0) {
            return null;
        }

        SVGTransform ret;           // the accumulated transform 
        SVGTransform baseTransform; // the original transform with single-transform animations applied

        // start value is the original transform
        baseTransform = new SVGTransform();

        if (base != null) {
            baseTransform.setMatrix(new TinyMatrix(((SVGTransform) base).matrix));
        }

        // animations whose value is a single transform
        for (int k = 0; k <= last; k++) {
            anim = (SVGAnimationElem) animations.data[k];
            
            if (anim.finished == false) {
                renderer.activeAnimations++;
            }

            // Value types 16 to 20 carry the 0x10 bit. An additive value of 42 replaces the
            // accumulated base, and any other value composes onto it.
            if ((anim.valueType & 0x10) != 0) {
                
                Object animVal = anim.animatedValue();
                if (animVal != null) {
                    if (anim.additive == 42) {
                        baseTransform.setMatrix(new TinyMatrix(((SVGTransform) animVal).matrix));
                    } else {
                        baseTransform.matrix.preConcatenate(((SVGTransform) animVal).matrix);
                    }
                }
            }
        }

        ret = new SVGTransform();

        // animations whose value is a pair of transforms
        for (int k = 0; k <= last; k++) {
            anim = (SVGAnimationElem) animations.data[k];

            // Values with the 0x20 bit hold two transforms, which are concatenated as the second
            // and then the first. With additive 42, earlier pairs are discarded.
            if ((anim.valueType & 0x20) != 0) {

                Object[] tdata = (Object[]) anim.animatedValue();
                
                if (tdata == null) {
                    continue;
                }
                if (anim.additive == 42) {
                    ret.matrix.reset();
                    ret.matrix.concatenate(((SVGTransform) tdata[1]).matrix);
                    ret.matrix.concatenate(((SVGTransform) tdata[0]).matrix);
                } else {
                    ret.matrix.concatenate(((SVGTransform) tdata[1]).matrix);
                    ret.matrix.concatenate(((SVGTransform) tdata[0]).matrix);
                }
            }
        }

        // The accumulated base is applied in front of the combined pair transforms.
        ret.matrix.preConcatenate(baseTransform.matrix);
        return ret;
    }
}

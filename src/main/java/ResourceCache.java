/*
 * Keeps reference-counted slot tables for three resource kinds: 255 image slots, 255 PoType slots
 * and 32 font slots. Each kind is a set of parallel arrays indexed by slot, and a key of -1 marks
 * a free slot. An acquire finds the slot holding a key or claims the first free one, then adds a
 * reference. When the param differs from the stored one, the acquire drops the cached object, and
 * the get methods then wait a frame at a time until a loader fills the slot or the slot is freed.
 * requestCount and finishedCount, guarded by frameSync.monitor, track outstanding requests, and
 * frameSync.finishFrame runs when they meet. The handles Vector is looked up by id apart from all
 * of this.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    /**
     * Raised by countRequest for each image and font acquire and for each unlocked PoType acquire.
     * Reset together with finishedCount once the two are equal.
     */
    public int requestCount = 0;
    public int finishedCount = 0;
    public Engine owner;
    public Controller controller;
    public final Vector handles = new Vector();

    /**
     * Guards the slot arrays in the acquire, find, release and decrement methods. The get methods
     * read the arrays without it and poll instead.
     */
    final Object lock = new Object();
    Image[] images;
    short[] imageKeys;
    short[] imageRefCounts;
    int[] imageParams;
    short[] imageAges;

    PoType[] poTypes;
    private short[] poTypeKeys;
    private short[] poTypeRefCounts;
    int[] poTypeParams;
    /**
     * Marks PoType slots that already hold their single locked reference.
     */
    private boolean[] poTypeLocked;

    BitmapFont[] fonts;
    short[] fontKeys;
    short[] fontRefCounts;
    int[] fontParams;

    public ResourceCache(Engine engine) {
        this.images = new Image[255];
        this.imageKeys = IoUtil.resizeShortArrayFill(null, 255, -1);
        this.imageRefCounts = IoUtil.resizeShortArrayFill(null, 255, 0);
        this.imageParams = new int[255];
        this.imageAges = new short[255];
        this.poTypes = new PoType[255];
        this.poTypeKeys = IoUtil.resizeShortArrayFill(null, 255, -1);
        this.poTypeRefCounts = IoUtil.resizeShortArrayFill(null, 255, 0);
        this.poTypeParams = new int[255];
        this.poTypeLocked = new boolean[255];
        this.fonts = new BitmapFont[32];
        this.fontKeys = IoUtil.resizeShortArrayFill(null, 32, -1);
        this.fontRefCounts = IoUtil.resizeShortArrayFill(null, 32, 0);
        this.fontParams = new int[32];
        this.owner = engine;
        this.controller = engine.controller;
    }

    /**
     * Linear scan under the Vector's own monitor that returns the first handle with a matching id,
     * or null when none matches.
     */
    public final Handle findHandle(int id) {
        synchronized (this.handles) {
            for (int index = 0; index < this.handles.size(); ++index) {
                Handle handle;
                if ((handle = (Handle)this.handles.elementAt(index)).id == id) {
                    return handle;
                }
            }

            return null;
        }
    }

    /**
     * Removes only the first handle with the id; any later duplicates stay in the Vector.
     */
    public final void removeHandle(int id) {
        synchronized (this.handles) {
            for (int index = 0; index < this.handles.size(); ++index) {
                if (((Handle)this.handles.elementAt(index)).id == id) {
                    this.handles.removeElementAt(index);
                    break;
                }
            }
        }
    }

    public final int acquireImage(int key, int param) {
        this.countRequest();
        synchronized (this.lock) {
            int index;
            // A key that is already present reuses its slot and shares its count. For example, two
            // acquires of key 7 with param 3 leave one slot with count 2, and its image is kept.
            if ((index = this.findImageSlot(key)) == -1) {
                for (int slot = 0; slot < 255; ++slot) {
                    if (this.imageKeys[slot] == -1) {
                        this.imageKeys[slot] = (short)key;
                        this.imageParams[slot] = param;
                        index = slot;
                        break;
                    }
                }
            }

            int refCount = this.imageRefCounts[index];
            this.imageRefCounts[index] = (short)(refCount + 1);
            // A different param clears the cached image and stores the new param, so getImage
            // blocks until the image is filled again.
            if (this.imageParams[index] != param) {
                this.images[index] = null;
                this.imageParams[index] = param;
            }

            return index;
        }
    }

    public final int findImageSlot(int key) {
        synchronized (this.lock) {
            for (int index = 0; index < 255; ++index) {
                if (this.imageKeys[index] == key) {
                    return index;
                }
            }

            return -1;
        }
    }

    // Waits until the loader has filled the slot, or returns null if the slot was freed.
    public final Image getImage(int index) {
        // Each pass yields and then waits one frame through frameSync, so an image that is not
        // ready yet costs at least one frame.
        while (this.images[index] == null) {
            if (this.imageKeys[index] == -1) {
                return null;
            }

            (new StringBuffer()).append("lock while image loaded: ").append(this.imageKeys[index]);
            Thread.yield();
            this.owner.frameSync.waitFrame();
        }

        return this.images[index];
    }

    public final int acquirePoType(int key, int param, boolean locked) {
        // Locked acquires are not counted as requests, so they never hold back finishFrame.
        if (!locked) {
            this.countRequest();
        }

        synchronized (this.lock) {
            int index;
            if ((index = this.findPoTypeSlot(key)) == -1) {
                for (int slot = 0; slot < 255; ++slot) {
                    if (this.poTypeKeys[slot] == -1) {
                        this.poTypeKeys[slot] = (short)key;
                        this.poTypeParams[slot] = param;
                        index = slot;
                        break;
                    }
                }
            }

            int refCount;
            boolean paramChanged;
            // A locked acquire ignores param and adds a reference only the first time a slot is
            // locked. Repeated locked acquires of one key therefore hold exactly one reference.
            if (locked) {
                if (!this.poTypeLocked[index]) {
                    this.poTypeLocked[index] = true;
                    refCount = this.poTypeRefCounts[index];
                    this.poTypeRefCounts[index] = (short)(refCount + 1);
                }
                paramChanged = false;
            } else {
                refCount = this.poTypeRefCounts[index];
                this.poTypeRefCounts[index] = (short)(refCount + 1);
                paramChanged = this.poTypeParams[index] != param;
            }

            if (paramChanged) {
                this.poTypes[index] = null;
                this.poTypeParams[index] = param;
            }

            return index;
        }
    }

    public final void releasePoType(int index) {
        synchronized (this.lock) {
            try {
                // When the PoType is not loaded yet, a load for the slot's key and param goes to
                // controller.enqueue and the request stays outstanding. Otherwise, and also for
                // index -1, the request counts as finished at once. Errors on either path are
                // discarded.
                if (index != -1 && this.poTypes[index] == null) {
                    this.controller.enqueue(2, this.poTypeKeys[index], this.poTypeParams[index]);
                } else {
                    this.finishRequest();
                }
            } catch (Throwable ignored) {
            }

        }
    }

    public final int findPoTypeSlot(int key) {
        synchronized (this.lock) {
            for (int index = 0; index < 255; ++index) {
                if (this.poTypeKeys[index] == key) {
                    return index;
                }
            }

            return -1;
        }
    }

    public final PoType getPoType(int index) {
        while (this.poTypes[index] == null) {
            if (this.poTypeKeys[index] == -1) {
                return null;
            }

            (new StringBuffer()).append("lock while potype loaded: ").append(this.poTypeKeys[index]);
            Thread.yield();
            this.owner.frameSync.waitFrame();
        }

        return this.poTypes[index];
    }

    /**
     * At zero references the slot returns to the free pool, unlocked; its param stays as it was.
     */
    public final void decrementPoType(int index) {
        synchronized (this.lock) {
            // Example: a count of 2 drops to 1 and the PoType stays. A further call brings it to 0
            // and frees the slot, after which getPoType returns null for that index.
            int refCount = this.poTypeRefCounts[index] = (short)(this.poTypeRefCounts[index] - 1);
            if (refCount == 0) {
                this.poTypeKeys[index] = -1;
                this.poTypes[index] = null;
                this.poTypeLocked[index] = false;
            }

        }
    }

    public final int acquireFont(int key, int param) {
        this.countRequest();
        synchronized (this.lock) {
            int index;
            boolean fontChanged;
            // Unlike image and PoType slots, a freshly claimed font slot is always treated as
            // changed, so any font left in it is dropped whatever the param.
            if ((index = this.findFontSlot(key)) == -1) {
                fontChanged = true;
                for (int slot = 0; slot < 32; ++slot) {
                    if (this.fontKeys[slot] == -1) {
                        this.fontKeys[slot] = (short)key;
                        this.fontParams[slot] = param;
                        index = slot;
                        break;
                    }
                }
            } else {
                fontChanged = this.fontParams[index] != param;
            }

            short refCount = this.fontRefCounts[index];
            this.fontRefCounts[index] = (short)(refCount + 1);
            if (fontChanged) {
                this.fonts[index] = null;
                this.fontParams[index] = param;
            }

            return index;
        }
    }

    public final int findFontSlot(int key) {
        synchronized (this.lock) {
            for (int index = 0; index < 32; ++index) {
                if (this.fontKeys[index] == key) {
                    return index;
                }
            }

            return -1;
        }
    }

    public final BitmapFont getFont(int index) {
        while (this.fonts[index] == null) {
            if (this.fontKeys[index] == -1) {
                return null;
            }

            (new StringBuffer()).append("lock while font loaded: ").append(this.fontKeys[index]);
            Thread.yield();
            this.owner.frameSync.waitFrame();
        }

        return this.fonts[index];
    }

    private void countRequest() {
        synchronized (this.owner.frameSync.monitor) {
            // Uses frameSync.monitor rather than lock, so both counters share the frame sync's
            // guard.
            ++this.requestCount;
        }
    }

    final void finishRequest() {
        boolean finished = false;
        synchronized (this.owner.frameSync.monitor) {
            ++this.finishedCount;
            // Example: after three counted acquires, the third finishRequest makes 3 equal 3,
            // resets both counters to 0 and triggers one finishFrame.
            if (this.finishedCount == this.requestCount) {
                this.finishedCount = 0;
                this.requestCount = 0;
                finished = true;
            }

        }

        // finishFrame is called after the monitor is released, once the counters are already
        // reset.
        if (finished) {
            this.owner.frameSync.finishFrame();
        }
    }
}

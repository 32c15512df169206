/*
 * Builds lists of candidate ARGB colors and picks one of them at random, and scales byte counts by
 * a factor taken from a type and a bits-per-sample value. buildColorList filters a fixed set of
 * candidates against the coordinate's color and, optionally, the registry color. The two pick
 * methods draw from that list, and the second redraws until its pick differs from an excluded
 * color. scaleDownByBits and scaleUpByBits share getChannelFactor for their divisor or multiplier.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class ColorUtils {
    /**
     * Maps the pair to a factor of 1, 2 or 3. Type 1 always gives 1. For example, type 4 with 5
     * bits gives 3, and type 2 with 5 bits gives 2. Bits of 0, bits of 8 or more, and any other
     * type give 0.
     */
    public static byte getChannelFactor(byte type, byte bitsPerSample) {
        if(bitsPerSample == 0) {
            return 0;
        }

        switch(type) {
            case 1:
                return 1;

            case 4:
                switch(bitsPerSample) {
                    case 1:
                    case 2:
                        return 1;

                    case 3:
                    case 4:
                        return 2;

                    case 5:
                    case 6:
                    case 7:
                        return 3;
                }
                break;

            case 2:
                switch(bitsPerSample) {
                    case 1:
                    case 2:
                    case 3:
                        return 1;

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return 2;
                }
                break;
        }
        return 0;
    }

    /**
     * A list with a single entry returns that entry without using the random generator.
     */
    public static int pickRandomColor(boolean isColorInRegistry, int registryColor, int coordColor, byte bitsPerSample) {
        List list = buildColorList(isColorInRegistry, registryColor, coordColor, bitsPerSample);

        // On an empty list the fallback is -65536, the same int as the candidate 0xFFFF0000.
        if(list.size() < 1) {
            return -65536;

        } else if(list.size() > 1) {
            return pickRandomElement(list);

        } else {
            return (Integer)list.get(0);
        }
    }

    public static int pickRandomColorExcluding(boolean isColorInRegistry, int currentRegistryColor, int coordColor,
                                               byte bitsPerSample, int nextRegistryColor) {
        List list = buildColorList(isColorInRegistry, currentRegistryColor, coordColor, bitsPerSample);

        if(list.size() < 1) {
            return -65536;

        } else if(list.size() > 1) {
            // Draw again until the pick differs from the excluded color
            int newRegistryColor = pickRandomElement(list);
            // Each candidate is added to the list at most once, so with two or more entries at
            // least one differs from the excluded color, and the loop ends once that entry is
            // drawn.
            while(nextRegistryColor == newRegistryColor) {
                newRegistryColor = pickRandomElement(list);
            }
            return newRegistryColor;

        } else {
            return (Integer)list.get(0);
        }
    }

    private static int pickRandomElement(List list) {
        // A new Random is created on every call, so picks do not share a seed sequence.
        Random rng = new Random();
        int index = rng.nextInt(list.size());
        return (Integer)list.get(index);
    }

    /**
     * Collects the candidate colors, leaving out the coordinate's color and, when the registry
     * color is in use, the registry color as well. Mode 4 offers seven colors, any other mode three.
     */
    public static List buildColorList(boolean isColorInRegistry, int registryColor, int coordColor,
                                      byte bitsPerSample) {
        // Each check below adds a candidate when it differs from coordColor and, if the registry
        // is in use, also from registryColor. For example, with bits 3, coordColor 0xFF00FF00, and
        // registry color 0xFFFF0000 in use, the list is just 0xFFFFFF00.
        List list = new ArrayList();

        if(bitsPerSample == 4) {
            if(coordColor != 0xFFFF0000) {
                if(isColorInRegistry && registryColor != 0xFFFF0000) {
                    list.add(Integer.valueOf(0xFFFF0000));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFFFF0000));
                }
            }
            if(coordColor != 0xFF00FF00) {
                if(isColorInRegistry && registryColor != 0xFF00FF00) {
                    list.add(Integer.valueOf(0xFF00FF00));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFF00FF00));
                }
            }
            if(coordColor != 0xFFFFFF00) {
                if(isColorInRegistry && registryColor != 0xFFFFFF00) {
                    list.add(Integer.valueOf(0xFFFFFF00));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFFFFFF00));
                }
            }

            if(coordColor != 0xFF0000FF) {
                if(isColorInRegistry && registryColor != 0xFF0000FF) {
                    list.add(Integer.valueOf(0xFF0000FF));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFF0000FF));
                }
            }
            if(coordColor != 0xFFFF00FF) {
                if(isColorInRegistry && registryColor != 0xFFFF00FF) {
                    list.add(Integer.valueOf(0xFFFF00FF));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFFFF00FF));
                }
            }
            if(coordColor != 0xFF00FFFF) {
                if(isColorInRegistry && registryColor != 0xFF00FFFF) {
                    list.add(Integer.valueOf(0xFF00FFFF));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFF00FFFF));
                }
            }
            if(coordColor != 0xFFFFFFFF) {
                if(isColorInRegistry && registryColor != 0xFFFFFFFF) {
                    list.add(Integer.valueOf(0xFFFFFFFF));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFFFFFFFF));
                }
            }

        } else {
            if(coordColor != 0xFFFF0000) {
                if(isColorInRegistry && registryColor != 0xFFFF0000) {
                    list.add(Integer.valueOf(0xFFFF0000));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFFFF0000));
                }
            }
            if(coordColor != 0xFF00FF00) {
                if(isColorInRegistry && registryColor != 0xFF00FF00) {
                    list.add(Integer.valueOf(0xFF00FF00));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFF00FF00));
                }
            }
            if(coordColor != 0xFFFFFF00) {
                if(isColorInRegistry && registryColor != 0xFFFFFF00) {
                    list.add(Integer.valueOf(0xFFFFFF00));

                } else if(!isColorInRegistry) {
                    list.add(Integer.valueOf(0xFFFFFF00));
                }
            }
        }

        return list;
    }

    /**
     * With bits of 0, type 2 halves the count, type 4 quarters it, and any other type leaves it
     * unchanged. Otherwise the count is divided by eight times the channel factor. For example,
     * type 4 with 3 bits gives a factor of 2, so 100 becomes 100 / 16 = 6 with integer truncation.
     */
    public static int scaleDownByBits(byte orientation, byte bitsPerSample, int numBytes) {
        if(bitsPerSample == 0) {
            switch(orientation) {
                case 2:
                    numBytes = numBytes / 2;
                    break;

                case 4:
                    numBytes = numBytes / 4;
                    break;
            }

        } else {
            numBytes = numBytes / (8 * getChannelFactor(orientation, bitsPerSample));
        }
        return numBytes;
    }

    /**
     * This is the inverse of scaleDownByBits with the same factors. Because the division
     * truncates, a round trip can lose the remainder: 6 * 16 = 96, not 100.
     */
    public static int scaleUpByBits(byte orientation, byte bitsPerSample, int numBytes) {
        if(bitsPerSample == 0) {
            switch(orientation) {
                case 2:
                    numBytes = numBytes * 2;
                    break;

                case 4:
                    numBytes = numBytes * 4;
                    break;
            }

        } else {
            numBytes = numBytes * (8 * getChannelFactor(orientation, bitsPerSample));
        }
        return numBytes;
    }
}

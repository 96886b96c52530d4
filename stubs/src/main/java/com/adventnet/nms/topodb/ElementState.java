// Stand-in for the topology database's ElementState interface (the element state constants; its implementors here use none).
package com.adventnet.nms.topodb;

public interface ElementState {
}

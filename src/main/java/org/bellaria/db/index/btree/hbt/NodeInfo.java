/*
 * Pairs a data value with its node's position and the next node's position.
 */
package org.bellaria.db.index.btree.hbt;


class NodeInfo {
    Object data;
    
    NodePosition nodePosition;

    NodePosition nodeNextPosition;

}

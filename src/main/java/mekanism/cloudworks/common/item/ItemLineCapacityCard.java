/*
 * A card item with no behaviour beyond what the Mekanism base item class provides.
 */
package mekanism.cloudworks.common.item;

import mekanism.common.item.ItemMekanism;

public final class ItemLineCapacityCard extends ItemMekanism {

}

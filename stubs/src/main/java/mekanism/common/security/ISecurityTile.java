// Stand-in for Mekanism 1.12.2's mekanism.common.security.ISecurityTile (outside code, served by no registry): only what the mod calls.
package mekanism.common.security;

import mekanism.common.tile.component.TileComponentSecurity;

public interface ISecurityTile {
    TileComponentSecurity getSecurity();

    enum SecurityMode {
        PUBLIC,
        PRIVATE,
        TRUSTED
    }
}

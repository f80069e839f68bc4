package net.beltaza.cosmetics;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.cosmetics.lib.config.ConfigFile;
import net.beltaza.cosmetics.lib.gui.MenuConfig;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Where the items sit is decided by the {@code layout:} in each menu YAML; this class reads that layout, the cosmetic
 * entry shapes and the symbol that marks the list area.
 */
public final class MenuFile
{
  /** What an entry looks like depending on where the player stands with that cosmetic. */
  enum State
  {
    /** worn by the player */
    EQUIPPED,
    /** owned but not worn */
    UNLOCKED,
    /** not owned */
    LOCKED
  }

  private final MenuConfig config;
  private final char contentSymbol;
  private final List<Integer> contentSlots;
  private final Map<State, Decor> decor = new EnumMap<>(State.class);

  public MenuFile( final Plugin plugin, final String fileName )
  {
    final YamlConfiguration yaml = new ConfigFile( plugin, fileName ).load( true, "items" ).yaml();
    this.config = MenuConfig.load( yaml, "menu.layout", plugin.getLogger() );

    final String symbol = yaml.getString( "menu.content-symbol", "" );
    // A missing or empty content-symbol becomes '\0', which means "no list area": the slot list
    // stays empty and neither warning below is logged.
    this.contentSymbol = ( symbol == null || symbol.isEmpty() ) ? '\0' : symbol.charAt( 0 );
    // The slots are copied once at load, so contentSlots() keeps the order and contents read from
    // the layout for the life of this object.
    this.contentSlots = contentSymbol == '\0' ? List.of() : List.copyOf( config.layout().slotsOf( contentSymbol ) );

    for( final State state : State.values() )
    {
      // For example, EQUIPPED reads "entries.equipped". The name is lowercased with the root
      // locale so it is the same under any server language.
      final String entryPath = "entries." + state.name().toLowerCase( Locale.ROOT );
      // Every State gets a Decor, even when its section is missing, so decor(state) never returns
      // null.
      this.decor.put( state, readDecor( yaml.getConfigurationSection( entryPath ), fileName + " " + entryPath, plugin ) );
    }

    if( contentSymbol != '\0' && contentSlots.isEmpty() )
      plugin.getLogger().warning( fileName + ": the layout has no '" + contentSymbol + "' slots, so the list shows nothing. Put the content symbol in the layout." );
    if( contentSymbol != '\0' && contentSymbol == config.fillerSymbol() )
      plugin.getLogger().warning( fileName + ": menu.content-symbol is the same character as menu.filler-symbol, so the whole background is list space." );
  }

  private static Decor readDecor( final ConfigurationSection section, final String where, final Plugin plugin )
  {
    if( section == null )
      return new Decor( null, "%name%", List.of( "%description%" ), false );

    final String token = section.getString( "material", "" );
    Material material = null;
    if( token != null && !token.isBlank() )
    {
      // For example, " diamond_sword " is matched as DIAMOND_SWORD.
      material = Material.matchMaterial( token.trim().toUpperCase( Locale.ROOT ) );
      // Block-only materials and air are rejected here. Afterwards material is either null or
      // something that can sit in a slot.
      if( material == null || !material.isItem() || material.isAir() )
      {
        plugin.getLogger().warning( where + ": material '" + token + "' is not an item - the cosmetic's own icon is used instead." );
        material = null;
      }
    }

    return new Decor( material,
                      section.getString( "name", "%name%" ),
                      List.copyOf( section.getStringList( "lore" ) ),
                      section.getBoolean( "glow", false ) );
  }

  public MenuConfig config() {
    return config;
  }

  // -- accessors ----------------------------------------------------------------------------------------------------

  public List<Integer> contentSlots() {
    return contentSlots;
  }

  String title() {
    return config.title();
  }

  int rows() {
    return config.rows();
  }

  char contentSymbol() {
    return contentSymbol;
  }

  Decor decor( final State state ) {
    return decor.get( state );
  }

  // -- decor --------------------------------------------------------------------------------------------------------

  /**
   * How one cosmetic entry is drawn: a material override, the entry's name and lore, and a glow flag.
   *
   * @param material  the material it is drawn with, or {@code null} to show the cosmetic's own icon
   * @param name      the entry's name, falling back to {@code %name%}
   * @param lore      the entry's lines, {@code %description%} when the entry section is missing
   * @param glow      whether the entry is drawn with the enchantment glint
   */
  record Decor( Material material, String name, List<String> lore, boolean glow )
  {
  }
}

package net.beltaza.cosmetics;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Listens to Paper's {@code AsyncChatEvent} without linking against it. The event and the Adventure classes are looked
 * up by name and driven through reflection, so the plugin still loads on servers that lack them. The listener is
 * registered through the server's generic {@code registerEvent}.
 *
 * <p>The chat message is rebuilt only when it carries no click or hover event anywhere in its component tree, since
 * the legacy round trip would drop them.</p>
 */
final class PaperChat
{
  static final String EVENT = "io.papermc.paper.event.player.AsyncChatEvent";

  private PaperChat()
  {
  }

  /**
   * @param plugin the plugin
   * @return whether Paper's chat event can be used
   */
  static boolean available( final Plugin plugin )
  {
    try
    {
      // Passing false checks only that the class exists, without running its static
      // initialisation.
      Class.forName( EVENT, false, plugin.getClass().getClassLoader() );
      return true;
    }
    catch( final ClassNotFoundException ex )
    {
      return false;
    }
  }

  /**
   * Registers the listener for Paper's chat event.
   *
   * @param plugin   the plugin
   * @param source   the listener instance
   * @param priority the priority
   * @param painter  the painter
   * @throws ReflectiveOperationException if the Adventure API is missing or has another shape
   */
  static void register( final Plugin plugin, final Listener source, final EventPriority priority, final Painter painter )
          throws ReflectiveOperationException
  {
    final ClassLoader loader = plugin.getClass().getClassLoader();
    final Class<? extends Event> type = Class.forName( EVENT, true, loader ).asSubclass( Event.class );
    final Class<?> component = Class.forName( "net.kyori.adventure.text.Component", true, loader );

    final Method message = type.getMethod( "message" );
    // The overload that takes a Component is the setter; the no-argument one is the getter.
    final Method setMessage = type.getMethod( "message", component );

    final Class<?> serializerType = Class.forName( "net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer", true, loader );
    final Class<?> builderType = Class.forName( "net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer$Builder", true, loader );
    Object builder = serializerType.getMethod( "builder" ).invoke( null );
    // The section sign plus the repeated-x hex format write hex colours as §x followed by six
    // §-prefixed digits.
    builder = builderType.getMethod( "character", char.class ).invoke( builder, '\u00a7' );
    builder = builderType.getMethod( "hexColors" ).invoke( builder );
    builder = builderType.getMethod( "useUnusualXRepeatedCharacterHexFormat" ).invoke( builder );
    final Object serializer = builderType.getMethod( "build" ).invoke( builder );
    final Method serialize = serializerType.getMethod( "serialize", component );
    // A deserialize taking String is tried first, then one taking Object.
    final Method deserialize = find( serializerType, "deserialize", String.class, Object.class );
    final Method children = component.getMethod( "children" );
    final Method clickEvent = component.getMethod( "clickEvent" );
    final Method hoverEvent = component.getMethod( "hoverEvent" );

    final EventExecutor executor = ( listener, event ) -> {
      // Only handle the chat event, and only when it carries a player
      if( !type.isInstance( event ) || !( event instanceof final PlayerEvent player ) )
        return;

      try
      {
        final Object original = message.invoke( event );
        // Messages with click or hover anywhere in the tree are passed through untouched, since
        // legacy text would lose them.
        if( original == null || interactive( original, clickEvent, hoverEvent, children, 0 ) )
          return;

        final String plain = (String) serialize.invoke( serializer, original );
        final String painted = painter.paint( player.getPlayer(), plain );
        // A null or unchanged result leaves the original component in place instead of a rebuilt
        // copy.
        if( painted == null || painted.equals( plain ) )
          return;

        setMessage.invoke( event, deserialize.invoke( serializer, painted ) );
      }
      catch( final ReflectiveOperationException ex )
      {
        // Reflection failures are wrapped in EventException, the one checked exception an
        // EventExecutor may throw.
        throw new EventException( ex );
      }
    };

    // The final true ignores cancelled chat events, so they are never painted.
    plugin.getServer().getPluginManager().registerEvent( type, source, priority, executor, plugin, true );
  }

  private static boolean interactive( final Object component, final Method click, final Method hover, final Method children, final int depth )
          throws ReflectiveOperationException
  {
    if( click.invoke( component ) != null || hover.invoke( component ) != null )
      return true;

    // Children below depth 16 are not inspected, so click or hover events nested deeper are
    // treated as absent.
    if( depth > 16 )
      return false;

    // A children() result that is not a List is taken as having no children.
    if( children.invoke( component ) instanceof final List<?> kids )
      for( final Object kid : kids )
        if( kid != null && interactive( kid, click, hover, children, depth + 1 ) )
          return true;

    return false;
  }

  private static Method find( final Class<?> type, final String name, final Class<?>... params ) throws NoSuchMethodException
  {
    for( final Class<?> param : params )
      try
      {
        return type.getMethod( name, param );
      }
      catch( final NoSuchMethodException ignored )
      {
        // Try the next signature
      }
    // Reached only after every parameter type has failed, or at once when none is given.
    throw new NoSuchMethodException( type.getName() + "." + name );
  }

  /**
   * Applies the chat colours to a message. Returning {@code null} or the same text leaves the message as it was.
   */
  interface Painter
  {
    /**
     * @param player the sender
     * @param plain  the legacy serialized text
     * @return the legacy coloured text, or {@code null}
     */
    String paint( Player player, String plain );
  }
}

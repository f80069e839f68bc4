package net.beltaza.cosmetics;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.beltaza.cosmetics.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Paints the tab list names of the players wearing a cosmetic through {@link Player#setPlayerListName(String)}.
 *
 * <p>Tab names are repainted on a timer when they animate; a static palette is written once.
 */
final class NameColors
{
  /**
   * Decides how the tab name is written. "on", "true" and "yes" force {@link Mode#APPLY}, "off", "false" and "no"
   * force {@link Mode#PLACEHOLDERS}; anything else picks by the given detection result.
   */
  static Mode decide( final String value, final boolean autoPlaceholders )
  {
    // A null value counts as auto. Trimming and lowercasing make " YES " force APPLY.
    return switch( value == null ? "auto" : value.trim().toLowerCase( Locale.ROOT ) )
    {
      case "on", "true", "yes" -> Mode.APPLY;
      case "off", "false", "no" -> Mode.PLACEHOLDERS;
      default -> autoPlaceholders ? Mode.PLACEHOLDERS : Mode.APPLY;
    };
  }

  enum Mode
  {
    /**
     * The plugin writes the coloured name into the tab list itself.
     */
    APPLY,
    /**
     * The tab name is left alone; the colours are only offered to other plugins.
     */
    PLACEHOLDERS
  }

  private final Plugin plugin;
  /**
   * These switches are read by the timer and entity tasks outside any lock, hence volatile.
   */
  private volatile Mode mode = Mode.APPLY;

  private volatile boolean animate = true;
  private volatile long interval = 5L;
  private volatile double speed = 0.05;

  /** the players whose palette moves; a static palette is written once and then left alone */
  private final Map<UUID, Animated> animated = new ConcurrentHashMap<>();
  /** the text last written, so identical writes are skipped */
  private final Map<UUID, String> applied = new ConcurrentHashMap<>();
  private Scheduler.Task task;

  /**
   * @param plugin the owning plugin
   */
  NameColors( final Plugin plugin )
  {
    this.plugin = plugin;
  }

  /** @return how the name is written */
  Mode mode() {
    return mode;
  }

  /**
   * Updates the palette switches live. Switching from writing to placeholders resets every written name; a changed
   * interval restarts the timer.
   */
  void configure( final Mode newMode, final boolean newAnimate, final long newInterval, final double newSpeed )
  {
    final Mode previous = this.mode;
    this.mode = newMode;
    this.animate = newAnimate;
    this.speed = newSpeed;
    // The interval is kept at least 1 tick, so phase() never divides by zero and the timer is
    // never given a zero period.
    final long clamped = Math.max( 1, newInterval );
    final boolean restart;
    synchronized( this )
    {
      restart = clamped != this.interval;
      this.interval = clamped;
      // The running timer is dropped whenever its period changed or animation no longer applies.
      // startIfNeeded then starts a fresh one only if APPLY, animate and at least one animated
      // player all hold.
      if( restart || newMode != Mode.APPLY || !newAnimate )
      {
        if( this.task != null )
        {
          this.task.cancel();
          this.task = null;
        }
      }
      startIfNeeded();
    }

    // Only this switch undoes written names. Each reset runs on the player's own scheduler, over a
    // snapshot of the online players.
    if( previous == Mode.APPLY && newMode == Mode.PLACEHOLDERS )
    {
      this.animated.clear();
      for( final Player player : List.copyOf( Bukkit.getOnlinePlayers() ) )
        if( this.applied.containsKey( player.getUniqueId() ) )
          Scheduler.atEntity( this.plugin, player, () -> reset( player ) );
    }
  }

  /**
   * @return the animation phase for a moment, advancing in whole timer steps so every name shares the same phase
   */
  double phase( final long now )
  {
    // The integer division counts whole timer steps at 50 ms per tick. With interval 5 and speed
    // 0.05, now = 1000 gives 1000/250 = 4 steps, so the phase is 0.2. Every name rendered within
    // one step therefore shares its phase.
    return ( now / ( interval * 50 ) ) * speed;
  }

  /**
   * Paints a text with the cosmetic's colours for the moment.
   *
   * @param text     the text to colour
   * @param cosmetic the worn cosmetic
   * @param now      the moment
   * @return the coloured text
   */
  String render( final String text, final Cosmetic cosmetic, final long now )
  {
    if( cosmetic == null || text == null )
      return text == null ? "" : text;
    final boolean motion = cosmetic.animated() && this.animate;
    // A still palette is rendered at phase 0, so its text is identical every time and write() can
    // skip it.
    return Gradient.paint( text, cosmetic.colors(), cosmetic.style(), motion ? phase( now ) : 0, motion );
  }

  /**
   * @param cosmetic the worn cosmetic
   * @param now      the moment
   * @return the legacy code that turns on the cosmetic's current colour and style
   */
  String startColor( final Cosmetic cosmetic, final long now )
  {
    if( cosmetic == null || cosmetic.colors().isEmpty() )
      return "";
    final Gradient.Rgb colour = ( cosmetic.animated() && this.animate )
                                ? Gradient.around( cosmetic.colors(), phase( now ) )
                                : cosmetic.colors().get( 0 );
    // The colour code comes first and the style code follows it.
    return colour.legacy() + cosmetic.style();
  }

  /**
   * Applies the palette a player should show. A {@code null} cosmetic resets the tab name.
   *
   * @param player   the player
   * @param cosmetic the worn cosmetic, or {@code null}
   */
  void apply( final Player player, final Cosmetic cosmetic )
  {
    final UUID id = player.getUniqueId();

    // In placeholders mode the tab name is not written
    if( this.mode != Mode.APPLY )
    {
      // The player is dropped from the animation, but applied is left as is. Only configure()
      // hands written names back.
      this.animated.remove( id );
      return;
    }

    if( cosmetic == null )
    {
      this.animated.remove( id );
      reset( player );
      stopIfIdle();
      return;
    }

    // The first frame is written at once rather than on the next timer step.
    write( player, render( player.getName(), cosmetic, System.currentTimeMillis() ) );

    if( cosmetic.animated() && this.animate )
    {
      // A new Animated replaces any older one. Paints still queued for the old entry then fail the
      // identity check in tick().
      this.animated.put( id, new Animated( player, cosmetic ) );
      synchronized( this )
      {
        startIfNeeded();
      }
    }
    else
    {
      this.animated.remove( id );
      stopIfIdle();
    }
  }

  /**
   * Forgets a player that has gone.
   *
   * @param id the player's id
   */
  void forget( final UUID id )
  {
    this.animated.remove( id );
    this.applied.remove( id );
    stopIfIdle();
  }

  /** how many tab name writes were made */
  final AtomicLong writes = new AtomicLong();

  /**
   * Hands the player back the real name by writing {@code null}, if a name was written before.
   *
   * @param player the player
   */
  private void reset( final Player player )
  {
    // Only a player whose name was written gets null, so names this class never touched are left
    // alone.
    if( this.applied.remove( player.getUniqueId() ) != null )
    {
      player.setPlayerListName( null );
      this.writes.incrementAndGet();
    }
  }

  /**
   * Writes a name, skipping text that is already there.
   *
   * @param player the player
   * @param text   the coloured text
   */
  private void write( final Player player, final String text )
  {
    // Identical text is not sent again, so writes counts only real changes.
    if( text.equals( this.applied.get( player.getUniqueId() ) ) )
      return;

    player.setPlayerListName( text );
    this.applied.put( player.getUniqueId(), text );
    this.writes.incrementAndGet();
  }

  // -- animation ----------------------------------------------------------------------------------------------------

  private void startIfNeeded()
  {
    // Callers must hold this object's monitor, because task is read and set here without a lock of
    // its own.
    if( this.task != null || this.mode != Mode.APPLY || !this.animate || this.animated.isEmpty() || !this.plugin.isEnabled() )
      return;

    this.task = Scheduler.timer( this.plugin, this::tick, this.interval, this.interval );
  }

  private synchronized void stopIfIdle()
  {
    if( this.animated.isEmpty() && this.task != null )
    {
      this.task.cancel();
      this.task = null;
    }
  }

  synchronized boolean running() {
    return this.task != null;
  }

  int animatedCount() {
    return this.animated.size();
  }

  /**
   * One tick paints every animated tab name. On Folia each write is scheduled on the owning player's thread.
   */
  private void tick()
  {
    final long now = System.currentTimeMillis();
    final boolean folia = Scheduler.folia();
    for( final Animated worn : this.animated.values() )
    {
      final Runnable paint = () -> {
        // The paint may run later on another thread. It does nothing if the player left or their
        // entry was removed or replaced meanwhile.
        if( worn.player().isOnline() && this.animated.get( worn.player().getUniqueId() ) == worn )
          write( worn.player(), render( worn.player().getName(), worn.cosmetic(), now ) );
      };
      if( folia )
      {
        try
        {
          // A failure to schedule skips only this player's frame. The other wearers are still
          // painted.
          Scheduler.atEntity( this.plugin, worn.player(), paint );
        }
        catch( final RuntimeException ex )
        {
          // Skip this frame
        }
      }
      else
        paint.run();
    }
  }

  // -- shutdown -----------------------------------------------------------------------------------------------------

  /**
   * Stops the timer and gives every written tab name its real text back.
   *
   * @param players the players on the server
   */
  void shutdown( final Iterable<? extends Player> players )
  {
    synchronized( this )
    {
      if( this.task != null )
      {
        this.task.cancel();
        this.task = null;
      }
    }
    this.animated.clear();
    for( final Player player : players )
      if( this.applied.containsKey( player.getUniqueId() ) )
        try
        {
          // Names are restored by direct calls here, not through the scheduler.
          player.setPlayerListName( null );
        }
        catch( final RuntimeException ignored )
        {
          // The player may already be leaving the server
        }
    // Cleared last, so any later reset() writes nothing.
    this.applied.clear();
  }

  /**
   * @param player   the player whose tab name moves
   * @param cosmetic the cosmetic it moves with
   */
  private record Animated( Player player, Cosmetic cosmetic )
  {
  }
}

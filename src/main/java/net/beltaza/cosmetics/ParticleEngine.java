package net.beltaza.cosmetics;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.beltaza.cosmetics.lib.platform.Scheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

/**
 * Draws the worn particle of every wearer on a timer. Trails are drawn only while the wearer moves, and wearers who
 * are hidden or in a disabled world are left out.
 */
final class ParticleEngine
{
  private final Plugin plugin;

  /** the wearers, by player id */
  private final Map<UUID, Wearer> active = new ConcurrentHashMap<>();
  private Scheduler.Task task;
  /** how long between draws, in ticks */
  private volatile long interval = 3;
  /** the squared distance a wearer must cover between frames for a trail to be drawn */
  private volatile double minMoveSquared = 0.0225;
  /** the worlds whose particles are not drawn */
  private volatile Set<String> disabledWorlds = Set.of();
  /** whether spectators' particles are left out */
  private volatile boolean hideSpectators = true;
  /** whether vanished players' particles are left out */
  private volatile boolean hideVanished = true;
  /** whether invisible players' particles are left out */
  private volatile boolean hideInvisible = true;

  /** drawing passes performed, for stats */
  final AtomicLong runs = new AtomicLong();
  /** particles handed to the server, for stats */
  final AtomicLong draws = new AtomicLong();

  /**
   * @param plugin the owning plugin
   */
  ParticleEngine( final Plugin plugin )
  {
    this.plugin = plugin;
  }

  /**
   * @param intervalTicks how often the engine draws
   * @param minMove       the distance a wearer must cover between two draws for a trail to be drawn, in blocks
   * @param worlds        the worlds that never draw particles, by name
   * @param spectators    whether spectators' particles are left out
   * @param vanished      whether vanished players' particles are left out
   * @param invisible     whether invisible players' particles are left out
   */
  void configure( final long intervalTicks, final double minMove, final List<String> worlds,
                  final boolean spectators, final boolean vanished, final boolean invisible )
  {
    // World names are trimmed and lowercased to match the lowercased lookup in draw(). Blank or
    // null names are skipped.
    final Set<String> skipped = ConcurrentHashMap.newKeySet();
    for( final String name : worlds )
      if( name != null && !name.isBlank() )
        skipped.add( name.trim().toLowerCase( Locale.ROOT ) );
    // The immutable copy is published in a single volatile write, so a draw sees either the old
    // set or the new one, never a set being filled.
    this.disabledWorlds = Set.copyOf( skipped );
    // A negative distance counts as 0, so a trail draws on every frame after the first. For
    // example, 0.5 blocks gives 0.25.
    this.minMoveSquared = Math.max( 0, minMove ) * Math.max( 0, minMove );
    this.hideSpectators = spectators;
    this.hideVanished = vanished;
    this.hideInvisible = invisible;

    final long clamped = Math.max( 1, intervalTicks );
    synchronized( this )
    {
      final boolean restart = clamped != this.interval;
      this.interval = clamped;
      // The timer is only restarted if one was running. Otherwise the next set() starts it with
      // the new interval.
      if( restart && this.task != null )
      {
        this.task.cancel();
        this.task = null;
        startIfNeeded();
      }
    }
  }

  // -- worn particles -----------------------------------------------------------------------------------------------

  /**
   * Starts drawing a cosmetic's particle for a player, or stops drawing it.
   *
   * @param player   the player
   * @param cosmetic the worn cosmetic, or {@code null}
   */
  void set( final Player player, final Cosmetic cosmetic )
  {
    final UUID id = player.getUniqueId();
    if( cosmetic == null || cosmetic.particle() == null )
    {
      remove( id );
      return;
    }

    final Wearer existing = this.active.get( id );
    // The same Player object keeps its Wearer, so the last position and frame count carry over. A
    // different Player for the same id starts fresh.
    if( existing != null && existing.player == player )
      existing.cosmetic = cosmetic;
    else
      this.active.put( id, new Wearer( player, cosmetic ) );
    synchronized( this )
    {
      startIfNeeded();
    }
  }

  /**
   * Stops drawing a player's particle.
   *
   * @param id the player's id
   */
  void remove( final UUID id )
  {
    // An id that is not a wearer leaves the timer untouched.
    if( this.active.remove( id ) == null )
      return;

    synchronized( this )
    {
      // The timer idles at zero wearers and is started again by the next wearer
      if( this.active.isEmpty() && this.task != null )
      {
        this.task.cancel();
        this.task = null;
      }
    }
  }

  private void startIfNeeded()
  {
    // Callers must hold this object's monitor, because task is read and set here without a lock of
    // its own.
    if( this.task != null || this.active.isEmpty() || !this.plugin.isEnabled() )
      return;

    this.task = Scheduler.timer( this.plugin, this::tick, this.interval, this.interval );
  }

  /** @return whether the draw timer is running */
  synchronized boolean running() {
    return this.task != null;
  }

  int wearers() {
    return this.active.size();
  }

  /** Stops the timer and drops every wearer. */
  void shutdown()
  {
    synchronized( this )
    {
      if( this.task != null )
      {
        this.task.cancel();
        this.task = null;
      }
    }
    this.active.clear();
  }

  private void tick()
  {
    this.runs.incrementAndGet();
    final boolean folia = Scheduler.folia();
    for( final Wearer wearer : this.active.values() )
    {
      if( folia )
      {
        // A failure to schedule skips only this wearer's frame.
        try
        {
          // On Folia the draw runs on the player's owning thread
          Scheduler.atEntity( this.plugin, wearer.player, () -> draw( wearer ) );
        }
        catch( final RuntimeException ex )
        {
          // Skip this frame
        }
      }
      else
        draw( wearer );
    }
  }

  /** Draws one wearer's particle, leaving out hidden wearers and trails that have not moved. */
  private void draw( final Wearer wearer )
  {
    final Player player = wearer.player;
    final Cosmetic cosmetic = wearer.cosmetic;
    // Draws queued on Folia may run after the wearer was removed or replaced. The identity check
    // makes them do nothing.
    if( cosmetic == null || !player.isOnline() || this.active.get( player.getUniqueId() ) != wearer )
      return;

    final ParticleSpec spec = cosmetic.particle();
    if( spec == null || hidden( player ) )
    {
      // Forget the last position so a trail does not jump when drawing resumes
      wearer.hasLast = false;
      return;
    }
    final Location location = player.getLocation();
    final World world = location == null ? null : location.getWorld();
    if( world == null || this.disabledWorlds.contains( world.getName().toLowerCase( Locale.ROOT ) ) )
    {
      wearer.hasLast = false;
      return;
    }

    final double x = location.getX();
    final double y = location.getY();
    final double z = location.getZ();

    // A trail is drawn at the previous position, and only once the wearer has moved far enough in the same world
    if( spec.shape() == ParticleSpec.Shape.TRAIL )
    {
      // Changing worlds counts as no movement. The new position is stored and nothing is drawn
      // until the next frame.
      final boolean moved = wearer.hasLast && world.getName().equals( wearer.lastWorld )
                            && square( x - wearer.lastX ) + square( y - wearer.lastY ) + square( z - wearer.lastZ ) >= this.minMoveSquared;
      // The previous position is saved before it is overwritten, because the trail is drawn where
      // the wearer was.
      final double fromX = wearer.lastX,  fromY = wearer.lastY,  fromZ = wearer.lastZ;
      wearer.hasLast = true;
      wearer.lastWorld = world.getName();
      wearer.lastX = x;
      wearer.lastY = y;
      wearer.lastZ = z;
      if( !moved )
        return;

      // frame advances only when something is drawn, so a standing trail keeps its place in the
      // shape.
      this.draws.addAndGet( spec.draw( world, fromX, fromY, fromZ, wearer.frame++ ) );
      return;
    }

    this.draws.addAndGet( spec.draw( world, x, y, z, wearer.frame++ ) );
  }

  private static double square( final double value )
  {
    return value * value;
  }

  /** A wearer's cosmetic plus the motion the engine has observed from them. */
  private static final class Wearer
  {
    final Player player;
    volatile Cosmetic cosmetic;
    boolean hasLast;
    double lastX;
    double lastY;
    double lastZ;
    String lastWorld;
    /** which frame of the shape the wearer has been drawn at */
    long frame;

    Wearer( final Player player, final Cosmetic cosmetic )
    {
      this.player = player;
      this.cosmetic = cosmetic;
    }
  }

  private boolean hidden( final Player player )
  {
    if( this.hideSpectators && player.getGameMode() == GameMode.SPECTATOR )
      return true;
    // Dead players are always left out, whatever the hide switches say.
    if( player.isDead() )
      return true;
    if( this.hideInvisible && player.hasPotionEffect( PotionEffectType.INVISIBILITY ) )
      return true;
    return this.hideVanished && vanished( player );
  }

  /**
   * Reads the "vanished" metadata that vanish plugins set on a player.
   */
  static boolean vanished( final Player player )
  {
    // A player counts as vanished if any plugin's value reads true.
    for( final MetadataValue value : player.getMetadata( "vanished" ) )
      if( value.asBoolean() )
        return true;
    return false;
  }
}

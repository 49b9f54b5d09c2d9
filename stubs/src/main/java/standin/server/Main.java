// Stand-in server program (the host's part): loads a plug-in jar as the game server does and carries out typed lines
// from standard input, one at a time, printing what each player and the console are sent.
//
//   java -jar stubs/target/standin-server.jar [--web PORT] [--papi] <plug-in jar> [server folder, default ./run]
//     --web PORT  also starts the outside web services' stand-in on 127.0.0.1:PORT (folder <server folder>/standin-web)
//     --papi      the server reports PlaceholderAPI as installed and enabled
//
// Output lines: "[Name] text" (what player Name is sent), "[console] text" (console and log), "[server] text" (notes
// of the stand-in: results of show/give/spawn/block/entities, cancelled actions, errors in a typed line).
// Sent forms are marked: "(kicked) ", "(title) main | sub", "(action bar) ", "(sound) ", "(tab) " (tab completions).
//
// Typed lines (X Y Z may be ~ or ~N, relative to the player where there is one):
//   join NAME [IP]               connect (default IP 127.0.0.1): PlayerJoinEvent; a kick during it disconnects
//   quit NAME                    disconnect: PlayerQuitEvent, open inventory closed, player data saved
//   op NAME | deop NAME          operator status (ops.json), for online or offline players
//   console COMMAND [ARGS]       the console runs a command
//   NAME /COMMAND [ARGS]         PlayerCommandPreprocessEvent, then (unless cancelled) the command
//   NAME TEXT...                 chat: AsyncPlayerChatEvent on the chat thread, then the broadcast in its format
//   NAME say TEXT...             chat, for text that starts with one of the action words below
//   NAME move X Y Z [YAW PITCH]  PlayerMoveEvent; the player ends where the event says
//   NAME tp X Y Z [YAW PITCH]    teleport (PlayerTeleportEvent)
//   NAME break X Y Z             BlockBreakEvent, then the block becomes air
//   NAME place X Y Z MATERIAL    BlockPlaceEvent, then the block is set
//   NAME interact [X Y Z]        PlayerInteractEvent (right click on air, or on that block)
//   NAME use ENTITY              PlayerInteractEntityEvent (ENTITY: a player name or an entity id, e.g. 12 or #12)
//   NAME hit ENTITY [AMOUNT]     EntityDamageByEntityEvent from the player (default 1), then the damage
//   NAME damage AMOUNT           EntityDamageEvent on the player, then the damage (0 health: death)
//   NAME drop                    PlayerDropItemEvent for the held stack
//   NAME consume                 PlayerItemConsumeEvent for the held item
//   NAME swap                    PlayerSwapHandItemsEvent
//   NAME fly                     PlayerToggleFlightEvent (start or stop flying; needs allowed flight to start)
//   NAME hold SLOT               select hotbar slot 0-8
//   NAME click RAWSLOT           InventoryClickEvent in the open view, then a left click's result. Raw slots:
//                                the top inventory first, then the player's storage 9-35 and hotbar 0-8; -999 is
//                                outside. With no inventory open: 0-4 crafting, 5-8 armour, 9-35, 36-44 hotbar, 45 off hand
//   NAME drag RAWSLOT RAWSLOT... InventoryDragEvent spreading the cursor stack over the slots, then the result
//   NAME close                   close the open inventory (InventoryCloseEvent)
//   NAME die | NAME respawn      health to 0 (PlayerDeathEvent) | PlayerRespawnEvent
//   NAME tab /COMMAND ARGS...    the command's tab completions for the partial last word
//   give NAME MATERIAL [AMOUNT]  put items into the player's inventory
//   spawn TYPE X Y Z             spawn an entity (prints its id)
//   target ENTITY NAME           EntityTargetEvent: the entity targets the player
//   show NAME                    location, mode, health, food, flags, effects, tab list, sidebar, inventory, ender
//                                chest, open inventory
//   block X Y Z | entities       a block's type | the entities of the world
//   wait SECONDS                 the server keeps ticking; prints what happens meanwhile
//   stop                         disable the plug-in, save the players, exit (end of input does the same; so does
//                                the console command "stop" when no plug-in command has that name)
//   # ...                        a comment
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.web.WebStandIn;

public final class Main {
    private Main() { }

    public static void main(String[] args) throws Exception {
        int webPort = -1;
        boolean papi = false;
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--web") && i + 1 < args.length) webPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("--papi")) papi = true;
            else rest.add(args[i]);
        }
        if (rest.isEmpty()) {
            System.err.println("usage: java -jar standin-server.jar [--web PORT] [--papi] <plug-in jar> [server folder]");
            System.exit(2);
        }
        File jar = new File(rest.get(0));
        File folder = new File(rest.size() > 1 ? rest.get(1) : "run");
        WebStandIn web = webPort >= 0 ? WebStandIn.start(webPort, new File(folder, "standin-web")) : null;
        if (web != null) System.out.println("[server] web stand-in on http://127.0.0.1:" + web.port() + "/");
        StandInServer server = StandInServer.start(folder, jar, papi);
        System.out.print(server.output());
        server.setEcho(true);
        Thread watcher = new Thread(() -> {
            while (server.isRunning()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (web != null) web.stop();
            System.out.flush();
            System.exit(0);
        }, "stop watcher");
        watcher.setDaemon(true);
        watcher.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
            server.line(line);
        }
        server.stop();
        if (web != null) web.stop();
        System.out.flush();
        System.exit(0);
    }
}

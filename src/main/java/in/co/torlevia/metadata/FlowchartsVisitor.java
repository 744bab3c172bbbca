/*
 * Keeps project metadata in step with files on disk by watching folders with NIO watch services.
 * watchProjectsDir starts the chain: it watches the "flowchartsdata" folder for new project
 * folders, then walks it on a separate thread to watch each project folder that already holds
 * flowcharts_project.json. Each registered directory gets its own WatchService and a dedicated
 * thread that blocks on take() in a loop. Events become FlowchartsMetadata updates, Metadata.parse
 * calls for custom function files, or dataset environment changes. All threads share dirWatches,
 * which prevents double registration and is used to cancel keys, and theLock, which serializes
 * metadata work.
 */
package in.co.torlevia.metadata;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import in.co.torlevia.command.TFCProjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class FlowchartsVisitor {
  private static final Logger logger = Logger.getLogger(FlowchartsVisitor.class.getName());
  /**
   * Subfolder names watched inside each project; isArtifactDir also uses this list to decide
   * whether a newly created folder in a project should get a watch.
   */
  private static final List<String> ARTIFACT_DIRS =
      Arrays.asList(
          "flowcharts",
          "entities",
          "screens",
          "datasets",
          "keywords",
          Utils.getFlowchartsCustomFnsDirName());

  /**
   * A folder counts as a project only when this file sits directly in it; events for this file are
   * skipped.
   */
  private static final String FLOWCHARTS_JSON = "flowcharts_project.json";
  private static final String METADATA_JSON = "temp/.metadata";
  /**
   * Held around every FlowchartsMetadata update and Metadata.parse call, so the many watcher
   * threads never run those updates at the same time.
   */
  private static final Object theLock = new Object();
  /**
   * Keyed by File.getAbsolutePath() of the registered directory. A present key means the directory
   * already has a watch, and every register helper checks it first; the stored key is what the
   * remove methods cancel.
   */
  private static final ConcurrentHashMap<String, WatchKey> dirWatches = new ConcurrentHashMap<>();

  /**
   * Returns quietly when scriptDir or its "flowchartsdata" child is missing or not a directory.
   * The top folder is watched before the walk starts, so a project created during the walk is
   * still picked up by processEventsForFlowchartsDir.
   */
  public static void watchProjectsDir(String scriptDir) throws IOException {
    final Path scriptsPath = Paths.get(scriptDir);
    if (!Files.exists(scriptsPath) || !Files.isDirectory(scriptsPath)) {
      return;
    }
    final Path flowchartsPath = scriptsPath.resolve("flowchartsdata");
    if (!Files.exists(flowchartsPath) || !Files.isDirectory(flowchartsPath)) {
      return;
    }
    watchFlowchartsDirectory(flowchartsPath);
    Thread fileWalkerThread =
        new Thread(
            () -> {
              try {
                // With maxDepth 2, preVisitDirectory runs only for flowchartsPath (depth 0) and
                // its direct subfolders (depth 1); entries at depth 2 reach the default visitFile,
                // which does nothing with them.
                Files.walkFileTree(
                    flowchartsPath,
                    EnumSet.noneOf(FileVisitOption.class),
                    2,
                    new SimpleFileVisitor<Path>() {
                      @Override
                      public FileVisitResult preVisitDirectory(
                          Path dir, BasicFileAttributes attrs) throws IOException {
                        if (dir.equals(flowchartsPath)) {
                          return CONTINUE;
                        }
                        // Only subfolders holding flowcharts_project.json get their artifact
                        // folders watched; any other subfolder's contents are skipped.
                        if (FlowchartsVisitor.checkProjectDir(dir)) {
                          watchProject(dir);
                          return CONTINUE;
                        }
                        return SKIP_SUBTREE;
                      }
                    });
              } catch (IOException e) {
                logger.log(
                    Level.SEVERE,
                    "Unable to index the directory: " + flowchartsPath);
                // The failure ends only this walker thread; the watch on the top folder has
                // already started and keeps running.
                throw new RuntimeException(e);
              }
            });
    fileWalkerThread.start();
  }

  /**
   * On IOException the error is logged and no thread is started, so the top folder stays
   * unwatched.
   */
  private static void watchFlowchartsDirectory(Path flowchartsDirPath) {
    try {
      WatchService watcher = flowchartsDirPath.getFileSystem().newWatchService();
      registerFlowchartsDir(flowchartsDirPath, watcher);
      Thread watchEventsProcessor =
          new Thread(
              () -> {
                try {
                  // The loop ends only when take() is interrupted; the thread then logs and ends
                  // by throwing.
                  while (true) {
                    processEventsForFlowchartsDir(watcher);
                  }
                } catch (InterruptedException e) {
                  logger.log(
                      Level.INFO,
                      "Watch Evenets Processor Thread Interrupted for " + flowchartsDirPath);
                  throw new RuntimeException(e);
                }
              });
      watchEventsProcessor.start();
    } catch (IOException e) {
      logger.log(
          Level.SEVERE,
          "Error while registering flowcharts directory and processing events: "
              + flowchartsDirPath.toAbsolutePath()
              + ", "
              + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Handles events for the top folder. Created or modified children go to watchProjectDir, which
   * ignores non-directories and folders already in dirWatches. Deletions are not acted on here.
   */
  private static void processEventsForFlowchartsDir(WatchService watcher)
      throws InterruptedException {
    WatchKey watchKey = watcher.take();
    for (WatchEvent<?> event : watchKey.pollEvents()) {
      Path dir = (Path) watchKey.watchable();
      if (event.kind() == OVERFLOW) {
        watchKey.reset();
        continue;
      }
      WatchEvent<Path> watchEvent = (WatchEvent<Path>) event;
      Path file = dir.resolve(watchEvent.context());
      if (watchEvent.kind() == ENTRY_CREATE || watchEvent.kind() == ENTRY_MODIFY) {
        watchProjectDir(file);
      }
      // Resetting re-queues the key; without it this directory would deliver no further events to
      // take().
      watchKey.reset();
    }
  }

  /**
   * Registers at most once per absolute path, so a second call for the same folder leaves the
   * existing key in place.
   */
  private static void registerFlowchartsDir(Path flowchartsDirPath, WatchService watcher)
      throws IOException {
    if (!dirWatches.containsKey(flowchartsDirPath.toFile().getAbsolutePath())) {
      WatchKey key =
          flowchartsDirPath.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
      dirWatches.put(flowchartsDirPath.toFile().getAbsolutePath(), key);
    }
  }

  /**
   * Registers every existing artifact folder of the project on one shared watcher, served by a
   * single processEvents thread. The project folder itself is not registered here.
   */
  private static void watchProject(Path projectPath) {
    try {
      WatchService watcher = projectPath.getFileSystem().newWatchService();
      registerProjectSubDirs(projectPath, watcher);
      Thread watchEventsProcessor =
          new Thread(
              () -> {
                try {
                  while (true) {
                    processEvents(watcher);
                  }
                } catch (InterruptedException e) {
                  logger.log(
                      Level.INFO, "Watch Evenets Processor Thread Interrupted for " + projectPath);
                  throw new RuntimeException(e);
                }
              });
      watchEventsProcessor.start();
    } catch (IOException e) {
      logger.log(
          Level.SEVERE,
          "Error while registering project and processing events: "
              + projectPath.toAbsolutePath()
              + ", "
              + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Routes each event by where it happened. Folder events inside "datasets" manage environment
   * folders. Other events directly in a "datasets" folder for which hasDefaultEnv is true are
   * ignored. Everything else becomes a metadata update or a custom function parse.
   */
  private static void processEvents(WatchService watcher) throws InterruptedException {
    WatchKey watchKey = watcher.take();
    for (WatchEvent<?> event : watchKey.pollEvents()) {
      Path dir = (Path) watchKey.watchable();
      if (event.kind() == OVERFLOW) {
        watchKey.reset();
        continue;
      }
      WatchEvent<Path> watchEvent = (WatchEvent<Path>) event;
      Path file = dir.resolve(watchEvent.context());

      // A deleted path no longer exists, so isDirectory() is false for it; membership in
      // dirWatches is then the only sign that it was a watched environment folder. Example:
      // deleting datasets/qa after it was registered still takes this branch.
      if ((file.toFile().isDirectory()
              || (event.kind() == ENTRY_DELETE
                  && dirWatches.containsKey(file.toFile().getAbsolutePath())))
          && "datasets".equalsIgnoreCase(dir.getFileName().toString())) {
        if (watchEvent.kind() == ENTRY_CREATE || watchEvent.kind() == ENTRY_MODIFY) {
          watchDatasetEnvSubDirs(file);
        } else if (watchEvent.kind() == ENTRY_DELETE) {
          // Dropping the entry lets a recreated folder with the same name pass the containsKey
          // check in watchDatasetEnvSubDirs and be registered again.
          dirWatches.remove(file.toFile().getAbsolutePath());
          String envName = file.toFile().getName();
          // Walks up from the datasets folder to the folder holding flowcharts_project.json; null
          // means no project was found within five levels, and nothing is updated.
          Path projectPath = getProjectDir(dir);
          if (projectPath != null) {
            FlowchartsMetadata fcMetadata =
                new FlowchartsMetadata(projectPath.toFile().getAbsolutePath());
            fcMetadata.removeEnvFromAllDatasets(envName);
          }
        }
      } else if ("datasets".equalsIgnoreCase(dir.getFileName().toString())
          && TFCProjectUtils.hasDefaultEnv(dir)) {
        watchKey.reset();
        continue;
      } else {
        // The project JSON, the metadata path and temporary or backup files are filtered out
        // before any update is attempted.
        Path metadataPath = file.getParent().resolve(Paths.get(METADATA_JSON));
        Path flowchartsPath = file.getParent().resolve(Paths.get(FLOWCHARTS_JSON));
        if (metadataPath.equals(file) || flowchartsPath.equals(file) || isTempFile(file)) {
          watchKey.reset();
          continue;
        }
        Path projectPath = getProjectDir(dir);
        // Found only when the project file sits in dir or its parent, so it may be null for deeper
        // folders.
        Path customFunctionsPath = getCustomFunctionsDir(dir);
        if (projectPath != null) {
          synchronized (theLock) {

            // Files under the custom functions folder are re-parsed as a whole; any other file is
            // passed to FlowchartsMetadata together with its event kind.
            if (isFileInDirectory(file, customFunctionsPath)) {
              Metadata.parse(file.normalize().toString());
            } else {
              FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath.toString());
              fcMetadata.updateMetadata(file, watchEvent.kind());
            }
          }
        }
      }
      watchKey.reset();
    }
  }

  /**
   * Handles events inside one dataset environment folder. The folder name is taken as the
   * environment and the file name as the dataset. A create adds that environment to the dataset, a
   * delete removes it, and modify events change nothing.
   */
  private static void processEventsForDatasetEnvSubDirs(WatchService watchService)
      throws InterruptedException {
    WatchKey watchKey = watchService.take();
    for (WatchEvent<?> e : watchKey.pollEvents()) {
      Path dir = (Path) watchKey.watchable();
      if (e.kind() == OVERFLOW) {
        watchKey.reset();
        continue;
      }
      WatchEvent<Path> watchEvent = (WatchEvent<Path>) e;
      Path file = dir.resolve(watchEvent.context());
      String env = dir.getFileName().toString();
      String fileName = file.getFileName().toString();
      Path projectPath = FlowchartsVisitor.getProjectDir(dir);
      // Events in a folder that has no project above it within five levels are acknowledged and
      // dropped.
      if (projectPath == null) {
        watchKey.reset();
        continue;
      }
      synchronized (theLock) {
        FlowchartsMetadata flowchartsMetadata =
            new FlowchartsMetadata(projectPath.toAbsolutePath().toString());
        if (watchEvent.kind() == ENTRY_CREATE) {
          flowchartsMetadata.addEnvForDataset(fileName, env);
        } else if (watchEvent.kind() == ENTRY_DELETE) {
          flowchartsMetadata.removeEnvFromDataset(fileName, env);
        }
      }
      watchKey.reset();
    }
  }

  /**
   * A case-sensitive suffix match on the whole path string: "a/b.json.orig" returns true, while
   * "a/b.TMP" returns false.
   */
  private static boolean isTempFile(Path file) {
    String filename = file.normalize().toString();
    return filename.endsWith(".tmp") || filename.endsWith(".temp") || filename.endsWith(".orig");
  }

  /**
   * Compares normalized path strings with a plain substring test, not component by component.
   */
  private static boolean isFileInDirectory(Path file, Path customFunctionsPath) {
    return file.normalize().toString().contains(customFunctionsPath.normalize().toString());
  }

  /**
   * Artifact folders that don't exist yet are skipped here; processEventsForProjectDir watches
   * them later if they are created.
   */
  private static void registerProjectSubDirs(Path projectPath, WatchService watcher)
      throws IOException {
    for (String dir : ARTIFACT_DIRS) {
      Path subDirPath = projectPath.resolve(dir).toAbsolutePath();
      if (!Files.exists(subDirPath)) {
        continue;
      }
      if (!dirWatches.containsKey(subDirPath.toFile().getAbsolutePath())) {
        WatchKey key = subDirPath.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
        dirWatches.put(subDirPath.toFile().getAbsolutePath(), key);
      }
      // When the project has a default environment, each environment subfolder of "datasets" gets
      // its own watcher and thread through watchDatasetEnvSubDirs, so files inside those folders
      // produce events.
      if (dir.equalsIgnoreCase("datasets") && TFCProjectUtils.hasDefaultEnv(subDirPath)) {
        for (File envDir : subDirPath.toFile().listFiles()) {
          if (envDir.isDirectory()) {
            watchDatasetEnvSubDirs(envDir.toPath());
          }
        }
      }
    }
  }

  /**
   * Watches a newly created project folder itself, rather than its artifact folders, so that
   * artifact folders appearing later can be attached. Non-directories and folders already in
   * dirWatches return at once.
   */
  private static void watchProjectDir(Path projectPath) {
    if (!projectPath.toFile().isDirectory()
        || dirWatches.containsKey(projectPath.toFile().getAbsolutePath())) {
      return;
    }
    try {
      WatchService watcher = projectPath.getFileSystem().newWatchService();
      if (!dirWatches.containsKey(projectPath.toFile().getAbsolutePath())) {
        WatchKey key = projectPath.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
        dirWatches.put(projectPath.toFile().getAbsolutePath(), key);
      }
      Thread watchEventsProcessor =
          new Thread(
              () -> {
                try {
                  while (true) {
                    processEventsForProjectDir(watcher);
                  }
                } catch (InterruptedException e) {
                  logger.log(
                      Level.INFO, "Watch Evenets Processor Thread Interrupted for " + projectPath);
                  throw new RuntimeException(e);
                }
              });
      watchEventsProcessor.start();

    } catch (IOException e) {
      logger.log(
          Level.SEVERE,
          "Error while registering project and processing events: "
              + projectPath.toAbsolutePath()
              + ", "
              + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Reacts only to created or modified children. A child whose name is in ARTIFACT_DIRS is handed
   * to watchArtifactDir, which starts a processEvents watcher for it.
   */
  private static void processEventsForProjectDir(WatchService watcher)
      throws InterruptedException {
    WatchKey watchKey = watcher.take();
    for (WatchEvent<?> event : watchKey.pollEvents()) {
      Path dir = (Path) watchKey.watchable();
      if (event.kind() == OVERFLOW) {
        watchKey.reset();
        continue;
      }
      WatchEvent<Path> watchEvent = (WatchEvent<Path>) event;
      Path file = dir.resolve(watchEvent.context());
      Path metadataPath = file.getParent().resolve(Paths.get(METADATA_JSON));
      Path flowchartsPath = file.getParent().resolve(Paths.get(FLOWCHARTS_JSON));
      if ((watchEvent.kind() == ENTRY_CREATE || watchEvent.kind() == ENTRY_MODIFY)
          && !metadataPath.equals(file)
          && !flowchartsPath.equals(file)) {
        if (isArtifactDir(file)) {
          watchArtifactDir(file);
        }
      }
      watchKey.reset();
    }
  }

  /**
   * Registers the folder, then replays each file already in it as ENTRY_CREATE. This records files
   * that were present before the watch began, such as those copied in with a new project. The
   * project path is taken as the artifact folder's parent.
   */
  public static void watchArtifactDir(Path artifactDir) {
    try {
      if (!artifactDir.toFile().exists()
          || dirWatches.containsKey(artifactDir.toFile().getAbsolutePath())) return;
      WatchService watcher = artifactDir.getFileSystem().newWatchService();
      if (!dirWatches.containsKey(artifactDir.toFile().getAbsolutePath())) {
        WatchKey key = artifactDir.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
        dirWatches.put(artifactDir.toFile().getAbsolutePath(), key);
        // A failure while listing the folder is only logged; the key is already registered and the
        // event thread is still started.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(artifactDir)) {
          for (Path artifactFile : stream) {
            String projectPath = artifactDir.toFile().getParentFile().getAbsolutePath();
            synchronized (theLock) {
              FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
              fcMetadata.updateMetadata(artifactFile, ENTRY_CREATE);
            }
          }
        } catch (Exception e) {
          logger.log(
              Level.SEVERE,
              "Could not check files in the artifact dir while registering: " + e.getMessage());
        }
      }
      // Uses the same processEvents routing as watches started through watchProject, so later
      // changes are handled the same way.
      Thread watchEventsProcessor =
          new Thread(
              () -> {
                try {
                  while (true) {
                    processEvents(watcher);
                  }
                } catch (InterruptedException e) {
                  logger.log(
                      Level.INFO, "Watch Evenets Processor Thread Interrupted for " + artifactDir);
                  throw new RuntimeException(e);
                }
              });
      watchEventsProcessor.start();
    } catch (IOException e) {
      logger.log(
          Level.SEVERE,
          "Error while registering project and processing events: "
              + artifactDir.toAbsolutePath()
              + ", "
              + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Registers an environment folder, then records each file already in it as a dataset available
   * in that environment, named after the folder. It starts a processEventsForDatasetEnvSubDirs
   * thread for later changes. Unlike the other watch methods, an IOException here is logged with
   * its stack and rethrown.
   */
  public static void watchDatasetEnvSubDirs(Path envDir) {
    if (!envDir.toFile().exists()
        || dirWatches.containsKey(envDir.toFile().getAbsolutePath())) return;
    try {
      WatchService watcher = envDir.getFileSystem().newWatchService();
      if (!dirWatches.containsKey(envDir.toFile().getAbsolutePath())) {
        WatchKey key = envDir.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
        dirWatches.put(envDir.toFile().getAbsolutePath(), key);
      }

      try (DirectoryStream<Path> stream = Files.newDirectoryStream(envDir)) {
        Iterator<Path> it = stream.iterator();
        // The project is resolved once, and one FlowchartsMetadata instance serves every existing
        // file in the folder.
        Path projectPath = FlowchartsVisitor.getProjectDir(envDir);
        if (projectPath != null) {
          FlowchartsMetadata fcMetadata =
              new FlowchartsMetadata(projectPath.toFile().getAbsolutePath());
          while (it.hasNext()) {
            synchronized (theLock) {
              // The lock is taken for each file in turn rather than for the whole listing.
              Path artifactFile = it.next();
              fcMetadata.addEnvForDataset(artifactFile.toFile().getName(), envDir.toFile().getName());
            }
          }
        }
      } catch (Exception e) {
        logger.log(
            Level.SEVERE,
            "Could not check files in the env dir while registering: " + e.getMessage());
      }
      Thread watchEventsProcessor =
          new Thread(
              () -> {
                try {
                  while (true) {
                    processEventsForDatasetEnvSubDirs(watcher);
                  }
                } catch (InterruptedException e) {
                  logger.log(
                      Level.INFO,
                      "Watch Evenets Processor Thread Interrupted for: " + envDir.toAbsolutePath());
                  throw new RuntimeException(e);
                }
              });
      watchEventsProcessor.start();
    } catch (IOException e) {
      logger.log(
          Level.SEVERE,
          "Error while registering dataset subdirecetory and processing events: "
              + envDir.toAbsolutePath()
              + "\n"
              + Utils.getStackTraceString(e));
      throw new RuntimeException(e);
    }
  }

  /**
   * True only when flowcharts_project.json exists directly in the folder and is a regular file.
   */
  private static boolean checkProjectDir(Path projectPath) {
    Path jsonPath = projectPath.resolve(Paths.get(FLOWCHARTS_JSON));
    return Files.exists(jsonPath) && Files.isRegularFile(jsonPath);
  }

  /**
   * Checks the given folder and up to four ancestors, five folders in all. Example: for
   * project/datasets/qa it tests qa, then datasets, then project, and returns project.
   */
  private static Path getProjectDir(Path projectPath) {
    for (int i = 0; i < 5; i++) {
      Path jsonPath = projectPath.resolve(Paths.get(FLOWCHARTS_JSON));
      if (Files.exists(jsonPath) && Files.isRegularFile(jsonPath)) {
        return projectPath;
      }
      projectPath = projectPath.getParent();
    }
    return null;
  }

  /**
   * Checks only the folder and its parent. Example: for project/flowcharts it returns project
   * joined with the custom functions folder name; for project/datasets/qa it returns null.
   */
  private static Path getCustomFunctionsDir(Path projectPath) {
    for (int i = 0; i < 2; i++) {
      Path jsonPath = projectPath.resolve(Paths.get(FLOWCHARTS_JSON));
      if (Files.exists(jsonPath) && Files.isRegularFile(jsonPath)) {
        return Paths.get(projectPath.toString(), Utils.getFlowchartsCustomFnsDirName());
      }
      projectPath = projectPath.getParent();
    }
    return null;
  }

  /**
   * An exact, case-sensitive match on the last name component only, so "Datasets" is not an
   * artifact folder.
   */
  private static boolean isArtifactDir(Path dir) {
    if (ARTIFACT_DIRS.contains(dir.getFileName().toString())) {
      return true;
    }
    return false;
  }

  /**
   * Does nothing unless the folder holds flowcharts_project.json.
   */
  public static void addProjectWatch(String projectDir) {
    Path projectPath = Paths.get(projectDir);
    if (checkProjectDir(projectPath)) {
      watchProject(projectPath);
    }
  }

  /**
   * Cancels and forgets the keys for the project folder, its artifact folders and any environment
   * folders under datasets. Keys are absolute path strings, so the project folder's own entry is
   * found only when projectDir is passed in that same absolute form.
   */
  public static void removeProjectWatches(String projectDir) {
    Path projectPath = Paths.get(projectDir);
    if (checkProjectDir(projectPath)) {
      WatchKey key = dirWatches.get(projectDir);
      if (key != null) {
        key.cancel();
        dirWatches.remove(projectDir);
      }
      for (String dir : ARTIFACT_DIRS) {
        Path artifactPath = projectPath.resolve(dir);
        String artifactDir = artifactPath.toFile().getAbsolutePath();
        if (!Files.exists(artifactPath)) {
          continue;
        }
        if (dirWatches.containsKey(artifactDir)) {
          WatchKey artifactKey = dirWatches.get(artifactDir);
          artifactKey.cancel();
          dirWatches.remove(artifactDir);
        }
        if (dir.equalsIgnoreCase("datasets")) {
          Path subDirPath = artifactPath.toAbsolutePath();
          if (TFCProjectUtils.hasDefaultEnv(subDirPath)) {
            File[] files = subDirPath.toFile().listFiles();
            // listFiles() returns null when the folder can't be listed, so environment keys are
            // left alone in that case.
            if (files == null) {
              continue;
            }
            for (File envDir : files) {
              String envPath = envDir.getAbsolutePath();
              if (envDir.isDirectory() && dirWatches.containsKey(envPath)) {
                WatchKey dataSetEnvKey = dirWatches.get(envPath);
                dataSetEnvKey.cancel();
                dirWatches.remove(envPath);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Cancels every registered key and empties the map. Removing entries while iterating is allowed
   * because the key set of a ConcurrentHashMap does not throw on concurrent changes.
   */
  public static void clearAllWatches() {
    if (dirWatches.isEmpty()) {
      return;
    }

    for (String watchPath : dirWatches.keySet()) {
      WatchKey watchKey = dirWatches.get(watchPath);
      watchKey.cancel();
      dirWatches.remove(watchPath);
    }
  }
}

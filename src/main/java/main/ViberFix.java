package main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.DosFileAttributes;

public class ViberFix {

    public static void main(String[] args) {
        String homeDir = System.getProperty("user.home");
        // The trailing slash is needed because patchVersionFolders appends folder names directly
        // to this string.
        String ViberROOT = homeDir + "/AppData/Roaming/ViberPC/";
        ViberFix viberFix = new ViberFix();
        try {
            // A patch failure is only printed, and Viber is launched either way.
            viberFix.patchVersionFolders(ViberROOT, "ViberUpdater.cmd");
        } catch (IOException e) {
            e.printStackTrace();
        }


        String fileSeparator = System.getProperty("file.separator");
        String viberFile = homeDir + fileSeparator + "AppData" + fileSeparator + "Local" +
                fileSeparator + "Viber" + fileSeparator + "Viber.exe";

        // start /min launches Viber through cmd in a minimized window. The path is quoted so that a
        // space in it does not split it, and the empty title before it keeps start from taking the
        // quoted path as the window title.
        String[] cmd = {"cmd.exe", "/c", "start \"\" /min \"" + viberFile + "\""};

        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when Java reports the file as not writable and its DOS read-only attribute
     * is set. A missing file reads as false, because readAttributes throws and the exception is
     * caught.
     */
    private static boolean isWriteProtected(final Path path) {
        if (!path.toFile().canWrite()) {
            try {
                final DosFileAttributes dos = Files.readAttributes(path, DosFileAttributes.class);
                if (dos.isReadOnly()) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void patchBatchFile(String filePath, String fileName) throws IOException {
        Path scriptPath = Paths.get(filePath + fileName);
        // A script made read-only by an earlier run is left alone, so running again does not add a
        // second exit line.
        if (isWriteProtected(scriptPath)) {
            System.out.println("return");
            return;
        }

        String pathToFile = filePath + fileName;
        File inputFile = new File(pathToFile);
        // A missing script throws FileNotFoundException here, and the caller then skips the folder
        // without writing a marker.
        FileReader fr = new FileReader(inputFile);
        BufferedReader br = new BufferedReader(fr);
        String line = br.readLine();

        // The copy is written in the same folder so the later rename stays within one directory.
        // Any existing tmp.txt is overwritten.
        File tmpFile = new File(filePath + "tmp.txt");
        FileWriter fw = new FileWriter(tmpFile);
        BufferedWriter bw = new BufferedWriter(fw);

        while (line != null) {
            bw.write(line);
            bw.newLine();

            // Make the script exit right after its setup line
            if (line.equals("SETLOCAL ENABLEEXTENSIONS")) {
                bw.write("exit 0");
                bw.newLine();
            }
            line = br.readLine();
        }
        fr.close();
        bw.flush();
        bw.close();
        try {
            // The original is deleted first so its name is free for renameTo. On Windows, renaming
            // onto an existing file fails.
            if (inputFile.delete()) {
                System.out.println(inputFile.getName() + " is deleted!");
            } else {
                System.out.println("Delete operation is failed.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean success = tmpFile.renameTo(new File(pathToFile));
        if (success) {
            System.out.println("renamed");
        } else {
            System.out.println("Error");
            // The original was not replaced: drop the patched copy while the original is still
            // there, and leave the script writable and the folder unmarked for a later run.
            if (inputFile.exists()) {
                tmpFile.delete();
            }
            throw new IOException("Could not replace " + pathToFile);
        }
        File newBatchFile = new File(pathToFile);
        if (newBatchFile.exists()) {
            // Setting the script read-only makes isWriteProtected return true for it on later
            // runs.
            newBatchFile.setReadOnly();
        } else {
            System.out.println("File does not exists.");
            System.out.println("Set read only - false");
        }
    }

    private void patchVersionFolders(String directoryName, String fileName) throws IOException {
        File directory = new File(directoryName);
        if (directory.isDirectory()) {
            File[] fList = directory.listFiles();
            // The folders are visited in whatever order listFiles returns them.
            for (File file : fList) {
                if (file.isDirectory()) {
                    boolean alreadyFixed = false;
                    String versionFolder = file.getName();

                    File versionDirectory = new File(directoryName + "/" + versionFolder + "/");
                    if (versionFolder.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
                        for (File fileDirectory : versionDirectory.listFiles()) {
                            if (fileDirectory.isFile()) {
                                String name = fileDirectory.getName();
                                if (name.equals("fixed.txt")) {
                                    alreadyFixed = true;
                                    break;
                                }
                            }
                        }

                        if (!alreadyFixed) {
                            String filePath1 = directoryName + versionFolder + "/";
                            // Both the version folder and a nested folder of the same name get the
                            // script patched. An IOException here skips to the next folder, and this
                            // folder gets no marker.
                            try {
                                this.patchBatchFile(filePath1, fileName);
                                String filePath2 = directoryName + versionFolder + "/" + versionFolder + "/";
                                this.patchBatchFile(filePath2, fileName);
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                            try {
                                File fixedFile = new File(directoryName + versionFolder + "/fixed.txt");
                                // Returns false if the marker already exists. The earlier scan
                                // makes that unlikely unless it appeared between the check and
                                // this call.
                                if (fixedFile.createNewFile()) {
                                    System.out.println("File creation successfull");
                                } else {
                                    System.out.println("Error while creating File, file already exists in specified path");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}

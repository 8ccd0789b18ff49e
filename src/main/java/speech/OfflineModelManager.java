/*
 * Builds offline speech-recognition graphs from contact, app, voice-action and page phrase lists,
 * and loads those graphs into named recognizer models. needsRebuild decides whether the general
 * graph must be compiled again by comparing an MD5 of the inputs with md5sum.txt. Each compile
 * method normalizes its phrases with collectPhrases and passes them to runCompile, which drives
 * the native GrammarCompiler to write graph and word-symbol files under modelDir. The load methods
 * then point a RecognizerConfig at those files, so a graph must be compiled before it is loaded.
 * compileLock serializes compiling and cache clearing, modelLock guards the models map, and the
 * word sets record the phrases of the last successful compiles for isGeneralWord and isPageWord.
 */
package speech;

import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;

import com.torsazo.be.speech.recognizer.jni.CommandsMap;
import com.torsazo.be.speech.recognizer.jni.GrammarCompiler;
import com.torsazo.be.speech.recognizer.jni.GrammarUtil;
import com.torsazo.be.speech.recognizer.jni.ModelType;
import com.torsazo.be.speech.recognizer.jni.NonTerminalCode;
import com.torsazo.be.speech.recognizer.jni.StrVector;
import com.torsazo.speech.offline.recognizer.StringArrayCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OfflineModelManager {
  /**
   * Singleton created lazily by getInstance; the constructor is private.
   */
  private static OfflineModelManager instance = null;
  /**
   * Normalized voice-action and system-command phrases from the last successful
   * compileGeneralGrammar, guarded by its own monitor.
   */
  private final Set<String> voiceActionWords = new HashSet<String>();
  /**
   * Page name to the normalized phrases of that page's last successful compile, guarded by its own
   * monitor.
   */
  private final Map<String, Set<String>> pageGrammarWords = new HashMap<String, Set<String>>();
  private final Object modelLock = new Object();
  private final Object compileLock = new Object();
  /**
   * Last known input digest, read lazily from md5sum.txt and replaced whenever the inputs change.
   */
  private byte[] md5Digest = null;
  /**
   * Replaced by a new GrammarCompiler on every runCompile call.
   */
  private GrammarCompiler compiler = null;

  /**
   * The "torsazo_recognizer" folder in the storage root by default; setModelDir replaces it.
   */
  private String modelDir = Environment.
          getExternalStorageDirectory().getAbsolutePath() + System.getProperty("file.separator") +
          "torsazo_recognizer" + System.getProperty("file.separator");

  /**
   * Models keyed by RecognizerConfig.name; loading a model with an existing name replaces the old
   * one.
   */
  private Map<String, SpeechRecognizerModel> models = new HashMap<String, SpeechRecognizerModel>();

  /**
   * Ensures a trailing separator, because every path is built as modelDir plus a bare file name,
   * for example "/sdcard/m" becoming "/sdcard/m/HCLG.fst".
   */
  public synchronized void setModelDir(String dir) {
    if (!dir.endsWith(File.separator)) {
      dir += File.separatorChar;
    }
    instance.modelDir = dir;
  }

  public static synchronized OfflineModelManager getInstance() {
    if (instance == null) {
      instance = new OfflineModelManager();
    }
    return instance;

  }

  private OfflineModelManager() {}

  private String getFinalModelPath() {
    return modelDir + "final.mdl";
  }

  private String getGarbagePath() {
    // Global ROM uses no garbage graph, so an empty path is passed to the compiler.
    return SpeechConfig.isGlobalRom() ? "" : modelDir + "garbage.fst";
  }

  public String getGeneralRecognizerName() {
    return SpeechConfig.isGlobalRom() ?
            "english_general_recognizer" : "torsazo_general_recognizer";
  }

  public String getContactRecognizerName() {
    // Empty in global ROM, where loadContactsModel returns before using it.
    return SpeechConfig.isGlobalRom() ?
            "" : "torsazo_contact_recognizer";
  }

  private ModelType getModelType() {
    return
      SpeechConfig.isGlobalRom() ? ModelType.kEnglishModel : ModelType.kGeneralModel;
  }

  private int getBeamSize() {
    // Beam size goes into the serialized compiler params in runCompile.
    return SpeechConfig.isGlobalRom() ? 2 : 3;
  }

  private String getConfidenceModelPath() {
    return SpeechConfig.isGlobalRom() ?
        "" : modelDir + "confidence.model";
  }

  private String getNnetType() {
    return "kNnet3";
  }

  private String getSemanticProcessorName() {
    return SpeechConfig.isGlobalRom() ?
            "EnglishDeviceSemanticProcessor" : "ChineseDeviceSemanticProcessor";
  }

  /**
   * Returns false when all four lists are null or empty, even if the graph files are missing.
   * Otherwise it returns true when the digest changed, forceBuild is set, or HCLG.fst or
   * words.symb is absent. The digest check comes first in the expression, so md5sum.txt is
   * refreshed even when forceBuild alone would decide. pageActions count only toward the emptiness
   * test and are not hashed.
   */
  public boolean needsRebuild(String[] contacts, String[] apps, String[] voiceActions,
                              String[] pageActions, boolean forceBuild) {

    if ((contacts == null || contacts.length == 0) &&
        (apps == null || apps.length == 0) &&
        (voiceActions == null || voiceActions.length == 0) &&
        (pageActions == null || pageActions.length == 0)) {
      return false;
    } else {
      String hclgPath = modelDir + "HCLG.fst";
      String wordSymbPath = modelDir + "words.symb";
      String md5sumPath = modelDir + "md5sum.txt";

      // Whatever forceBuild is true or not, we update md5 file if it's updated.
      return ((updateDigestIfChanged(md5sumPath, contacts, apps, voiceActions)) ||
              forceBuild ||
              !new File(hclgPath).exists() ||
              !new File(wordSymbPath).exists());
    }
  }

  /**
   * A null stored or computed digest, or a length mismatch, counts as changed. On a change the new
   * digest is kept in memory and written to md5sumPath, so the next call with the same inputs
   * returns false.
   */
  private boolean updateDigestIfChanged(String md5sumPath, String[] contacts,
                                       String[] apps, String[] voiceActions) {
    boolean hasNewItems = false;

    if (md5Digest == null && new File(md5sumPath).exists()) {
      md5Digest = FileUtils.readBytes(md5sumPath);
    }

    byte[] digest = computeMd5(contacts, apps, voiceActions);

    if (md5Digest == null || digest == null || digest.length != md5Digest.length) {
      hasNewItems = true;
    } else {
      // Scans every byte without breaking early; one differing byte is enough.
      for (int i = 0; i < digest.length; ++i) {
        if (digest[i] != md5Digest[i]) {
          hasNewItems = true;
        }
      }
    }

    if (hasNewItems) {
      md5Digest = digest;
      FileUtils.writeBytes(digest, md5sumPath);
      Logger.info("[SpeechSDK]OfflineModelManager",
                   "new contact or new app or new voice actions is found, rebuild the graph");
    }

    return hasNewItems;
  }

  /**
   * Concatenates the items in order with no separator, so ["ab","c"] and ["a","bc"] hash the same,
   * while reordering the items changes the hash. getBytes uses the platform default charset. The
   * method returns null if MD5 is unavailable.
   */
  private byte[] computeMd5(String[] contacts, String[] apps, String[] voiceActions) {
    StringBuilder builder = new StringBuilder();
    if (contacts != null) {
      for (String contact : contacts) {
        builder.append(contact);
      }
    }

    if (apps != null) {
      for (String app : apps) {
        builder.append(app);
      }
    }

    if (voiceActions != null) {
      for (String action : voiceActions) {
        builder.append(action);
      }
    }

    byte[] bytes = null;
    try {
      MessageDigest m = MessageDigest.getInstance("MD5");
      bytes = m.digest(builder.toString().getBytes());
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return bytes;
  }

  /**
   * Fills four nonterminal lists. Contacts are merged with the emergency numbers except in global
   * ROM, where normalization mode 1 is used instead of 5. Apps come through syncNameCache, so an
   * empty list falls back to the apps.synced cache. Page actions are merged with the system
   * aliases, plus the AppRegistry command names on ROM. System commands are the control aliases.
   * On success, voiceActionWords is replaced with the normalized voice actions and system
   * commands.
   */
  public boolean compileGeneralGrammar(String[] contacts, String[] apps, String[] pageActions){
    Logger.info("[SpeechSDK]OfflineModelManager", "compileGeneralGrammar");
    String garbagePath = getGarbagePath();
    String grammarPath = modelDir + "grammar.fst";
    // Compile and save graph to HCLG.fst
    String hclgPath = modelDir + "HCLG.fst";
    String wordsPath = modelDir + "words.symb";
    String appsCachePath = modelDir + "apps.synced";

    Set<String> sysCmds = new HashSet<String>();
    sysCmds.addAll(MappingTables.systemAliases.keySet());

    if (SpeechConfig.isRom()) {
      sysCmds.addAll(AppRegistry.getCommandNames());
    }

    StrVector contactPhrases = collectPhrases(contacts, SpeechConfig.isGlobalRom() ? null : MappingTables.emergencyNumbers, SpeechConfig.isGlobalRom() ? 1 : 5);
    StrVector realApps         = collectPhrases(syncNameCache(appsCachePath, apps), null, 0);
    StrVector voiceActions     = collectPhrases(pageActions, sysCmds, 0);
    StrVector sysCommands      = collectPhrases(null, MappingTables.controlAliases.keySet(), SpeechConfig.isGlobalRom() ? 1 : 5);

    Logger.info("[SpeechSDK]OfflineModelManager", "compileGeneralGrammar " +
        contactPhrases.size() + " " + realApps.size() + " " +
        voiceActions.size() + " " + sysCommands.size());

    boolean isSuccessful = runCompile(contactPhrases, realApps, voiceActions,
        sysCommands, hclgPath, wordsPath, grammarPath, garbagePath, getModelType(), getBeamSize(), modelDir);


    if (isSuccessful) {
      synchronized (voiceActionWords) {
        voiceActionWords.clear();
        for (String voiceAction : voiceActions) {
          voiceActionWords.add(voiceAction);
        }

        for (String sysCmd : sysCommands) {
          voiceActionWords.add(sysCmd);
        }
      }
      Logger.debug("[SpeechSDK]OfflineModelManager","true");
    } else {
      Logger.debug("[SpeechSDK]OfflineModelManager","false");
    }

    return isSuccessful;
  }

  /**
   * Writes contacts.fst and contacts.words.symb, which loadContactsModel reads. The contacts go in
   * the VOICE_ACTION slot with kContactsOnlyModel. Global ROM skips compiling and reports success.
   */
  public boolean compileContactsGrammar(String[] contacts) {
    Logger.info("[SpeechSDK]OfflineModelManager", "compileContactsGrammar");

    if (!SpeechConfig.isGlobalRom()) {
      String grammarPath = modelDir + "grammar.fst";
      String garbagePath = getGarbagePath();
      String hclgPath = modelDir + "contacts.fst";
      String wordPath = modelDir + "contacts.words.symb";

      // Inside this branch isGlobalRom is false, so the emergency numbers and mode 5 are always
      // the ones used.
      StrVector contactsV = collectPhrases(contacts,
              SpeechConfig.isGlobalRom() ? null : MappingTables.emergencyNumbers,
              SpeechConfig.isGlobalRom() ? 1 : 5);

      Logger.info("[SpeechSDK]OfflineModelManager", "compileContactsGrammar " + contactsV.size());
      return
          runCompile(null, null, contactsV, null, hclgPath, wordPath, grammarPath, garbagePath, ModelType.kContactsOnlyModel, getBeamSize(), modelDir);
    } else {
      return true;
    }
  }

  /**
   * Output files are named from keywordName, so "wake" gives wake.HCLG.fst and wake.words.symb,
   * the names loadMultiKeywordModel reads. This graph uses its own garbage file.
   */
  public boolean compileMultiKeywordsGrammar(String keywordName, String[] keywordVoices) {
    Logger.info("[SpeechSDK]OfflineModelManager", "compileMultiKeywordsGrammar");

    if (!SpeechConfig.isGlobalRom()) {
      String grammarPath = modelDir + "grammar.fst";
      String garbagePath = modelDir + "garbage.fst.multikeywords";
      String hclgPath = modelDir + getHclgFileName(keywordName);
      String wordPath = modelDir + getWordsSymbFileName(keywordName);
      StrVector keywordVoicesV = collectPhrases(keywordVoices,
          null, SpeechConfig.isGlobalRom() ? 1 : 5);
      Logger.info("[SpeechSDK]OfflineModelManager", "compileMultiKeywordsGrammar " + keywordVoicesV.size());
      return
          runCompile(null, null, keywordVoicesV, null, hclgPath, wordPath, grammarPath, garbagePath, ModelType.kMultiKeywordModel, getBeamSize(), modelDir);
    } else {
      return true;
    }
  }

  /**
   * Output files are named from pageName. On success, that page's entry in pageGrammarWords is
   * replaced by the new normalized phrases.
   */
  public boolean compilePageSpecificGrammar(String pageName, String[] pageVoiceActions) {
    Logger.info("[SpeechSDK]OfflineModelManager", "compilePageSpecificGrammer");

    if (!SpeechConfig.isGlobalRom()) {
      String grammarPath = modelDir + "grammar.fst";
      String garbagePath = getGarbagePath();
      String hclgPath = modelDir + getHclgFileName(pageName);
      String wordPath = modelDir + getWordsSymbFileName(pageName);
      StrVector pageVoiceActionsV  = collectPhrases(pageVoiceActions, null,
              SpeechConfig.isGlobalRom() ? 1 : 5);
      boolean isSuccessful = runCompile(null, null, pageVoiceActionsV, null, hclgPath, wordPath, grammarPath, garbagePath, ModelType.kGeneralModel, getBeamSize(), modelDir);
      if (isSuccessful) {
        synchronized (pageGrammarWords) {
          pageGrammarWords.put(pageName, new HashSet<String>());
          for (String pageVoiceAction : pageVoiceActionsV) {
            pageGrammarWords.get(pageName).add(pageVoiceAction);
          }
        }

        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  public String getHclgFileName(String wordListName) {
    return wordListName + ".HCLG.fst";
  }

  public String getWordsSymbFileName(String wordListName) {
    return wordListName + ".words.symb";
  }

  /**
   * Holds compileLock for the whole compile. If any of the six required resource files is missing,
   * it logs each missing one and returns false before building a compiler. Only the non-null lists
   * are set in the CommandsMap, so callers choose nonterminals by passing null. The result is
   * whatever GrammarCompiler.Compile reports.
   */
  private boolean runCompile(StrVector contacts, StrVector apps, StrVector voiceActions, StrVector sysCommands,
                             String hclgPath, String wordsPath, String grammarPath, String garbagePath,
                             ModelType modelType, int beamSize, String modelDir) {
    synchronized(compileLock) {

      Logger.info("[SpeechSDK]OfflineModelManager", "compileGrammar");
      Logger.info("[SpeechSDK]OfflineModelManager", modelDir);

      String finalModelPath = getFinalModelPath();
      String baseWordsPath = modelDir + "base_words";
      Logger.info("[SpeechSDK]OfflineModelManager", baseWordsPath);
      String phonesPath = modelDir + "phones";
      String g2pPath = modelDir + "g2p.fst";
      String dictPath = modelDir + "dict";
      String treePath = modelDir + "tree";
      String precompiledPath = modelDir + "precompiled";

      // The && chain stops at the first missing file, so only that file is logged.
      boolean configExists = checkFileExists(finalModelPath) &&
                 checkFileExists(baseWordsPath) &&
                 checkFileExists(phonesPath) &&
                 checkFileExists(g2pPath) &&
                 checkFileExists(dictPath) &&
                 checkFileExists(treePath);

      if (!configExists) {
        return false;
      }

      // An on-disk cache of word pronunciations.
      String w2pCachePath = modelDir + "w2p.cache";
      Logger.info("[SpeechSDK]OfflineModelManager", "Load word pron cache from file " + w2pCachePath);
      // The warp factor, beam size and resource paths are serialized into a single params string
      // for the native compiler.
      final float warpFactor = 0.1f;
      String params = GrammarUtil.SerializeCompilerParams(
          dictPath, g2pPath, phonesPath, finalModelPath, treePath, w2pCachePath, warpFactor, beamSize);
      compiler = new GrammarCompiler(params);

      if (Logger.infoEnabled) {
          compiler.SetVlogLevel(1);
      }

      long startTime = System.currentTimeMillis();
      CommandsMap commands = new CommandsMap();

      if (contacts != null) {
        commands.set(NonTerminalCode.CONTACT, contacts);
      }

      if (apps != null) {
        commands.set(NonTerminalCode.APPS, apps);
      }

      if (voiceActions != null) {
        commands.set(NonTerminalCode.VOICE_ACTION, voiceActions);
      }

      if (sysCommands != null) {
        commands.set(NonTerminalCode.SYSCMD, sysCommands);
      }

      String compilerResourceParams = GrammarUtil.SerializeCompilerResourceParams(
          hclgPath, wordsPath, baseWordsPath, grammarPath, garbagePath, w2pCachePath, precompiledPath, modelType);

      boolean isSuccessful = compiler.Compile(commands, compilerResourceParams);
      Logger.info("[SpeechSDK]OfflineModelManager", "Compile new grammar take " + (System.currentTimeMillis() - startTime) + " ms");

      if (!isSuccessful) {
        Logger.info("[SpeechSDK]OfflineModelManager",
                     "Failed to compile grammar, probably because none of the contacts, apps and voice actions are usable.");
      }

      return isSuccessful;
    }
  }

  /**
   * With a null or empty list, the method reads the StringArrayCache from appsCachePath and
   * returns its names. Any read failure is logged, and the original null or empty list is
   * returned. With a non-empty list, it writes the list to the cache and returns it unchanged,
   * even if the write fails.
   */
  private String[] syncNameCache(String appsCachePath, String[] appsJsonStrArray) {
    // load a local cache of list
    String[] appsJsonStrCache = appsJsonStrArray;
    if (appsJsonStrArray == null || appsJsonStrArray.length == 0) {
      Logger.info("[SpeechSDK]OfflineModelManager", "Load " + appsCachePath);
      FileInputStream fileInput = null;
      ObjectInputStream input = null;
      try {
        fileInput = new FileInputStream(appsCachePath);
        input = new ObjectInputStream(fileInput) {
          // Deserialization resolves only StringArrayCache, String[] and String; any other class
          // throws InvalidClassException, which the catch below logs.
          @Override
          protected Class<?> resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException {
            String className = desc.getName();
            if (!className.equals(StringArrayCache.class.getName())
                && !className.equals(String[].class.getName())
                && !className.equals(String.class.getName())) {
              throw new InvalidClassException(className, "Unexpected class in name cache");
            }
            return super.resolveClass(desc);
          }
        };
        appsJsonStrCache = ((StringArrayCache) input.readObject()).names;
      } catch (Exception e) {
        Logger.info("[SpeechSDK]OfflineModelManager", e.toString());
      } finally {
        try {
          // Closing the ObjectInputStream also closes the file stream, so the file stream is
          // closed directly only when the object stream was never created.
          if (input != null) {
            input.close();
          } else if (fileInput != null) {
            fileInput.close();
          }
        } catch (final IOException ie) {
        }
      }
    } else {
      Logger.info("[SpeechSDK]OfflineModelManager", "Update " + appsCachePath);
      ObjectOutputStream output = null;
      try {
        StringArrayCache c = new StringArrayCache();
        c.names = appsJsonStrArray;
        output = new ObjectOutputStream(new FileOutputStream(appsCachePath));
        output.writeObject(c);
      } catch (Exception e) {
        Logger.info("[SpeechSDK]OfflineModelManager", e.toString());
      } finally {
        try {
          if (output != null) {
            output.close();
          }
        } catch (final IOException e) {
        }
      }
    }

    return appsJsonStrCache;
  }

  private boolean checkFileExists(String path) {
    File file = new File(path);

    if (!file.exists()) {
      Logger.error("[SpeechSDK]OfflineModelManager", path + " doesn't exist!");
      return false;
    }

    return true;
  }

  /**
   * The HashSet removes duplicate raw strings before normalization, so two inputs that normalize
   * to the same text both stay. Phrases that normalize to empty are dropped, and the output order
   * follows set iteration rather than input order.
   */
  private StrVector collectPhrases(String[] voices, Set<String> words, int mode) {
    Set<String> wordSet = new HashSet<String>();
    if (words != null) {
      wordSet.addAll(words);
    }

    if (voices != null) {
      wordSet.addAll(Arrays.asList(voices));
    }

    StrVector phraseVector = new StrVector();

    if (wordSet != null) {
      for (String voice : wordSet) {
        voice = TextNormalizer.normalize(voice, mode);
        if (!TextUtils.isEmpty(voice)) {
          phraseVector.add(voice);
        }
      }
    }

    return phraseVector;
  }

  public SpeechRecognizerModel getModel(String name) {
    synchronized(modelLock) {
      return models.get(name);
    }
  }

  public boolean hasModel(String name) {
    synchronized(modelLock) {
      return models.containsKey(name);
    }
  }

  /**
   * Deletes the pronunciation cache and md5sum.txt under compileLock, so the deletion cannot
   * happen during a compile.
   */
  public void clearCache() {
    synchronized(compileLock) {
      String w2pCachePath = modelDir + "w2p.cache";
      File w2pCacheFile = new File(w2pCachePath);
      if (w2pCacheFile.exists()) {
        w2pCacheFile.delete();
      }

      String md5sumPath = modelDir + "md5sum.txt";
      File md5sumFile = new File(md5sumPath);
      if (md5sumFile.exists()) {
        md5sumFile.delete();
      }
      return;
    }
  }

  /**
   * Checks the word against every page's set, not just one page.
   */
  public boolean isPageWord(String word) {
    synchronized(pageGrammarWords) {
      if (pageGrammarWords.values() != null) {
        for (Set<String> innerWords : pageGrammarWords.values()) {
          if (innerWords.contains(word)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean isGeneralWord(String word) {
    synchronized(voiceActionWords) {
      return voiceActionWords.contains(word);
    }
  }

  /**
   * Reads HCLG.fst and words.symb as written by compileGeneralGrammar, without checking that they
   * exist. The model is stored under the general recognizer name.
   */
  public void loadGeneralModel() {
    synchronized(modelLock) {
      RecognizerConfig config = new RecognizerConfig();
      String graphPath = modelDir + "HCLG.fst";
      String wordSymbolPath = modelDir + "words.symb";
      String nnetType = getNnetType();
      String nnetConfigPath = modelDir + "nnet_config";

      config.modelPath = getFinalModelPath();

      DecoderResource decoderResource = new DecoderResource();
      decoderResource.graphPath = graphPath;
      decoderResource.resourceType = "HclgDecoderResource";
      decoderResource.modelPath = getFinalModelPath();
      config.decoderResource = decoderResource;

      config.wordsSymbPath = wordSymbolPath;
      config.nnetType = nnetType;
      config.nnetConfigPath = nnetConfigPath;
      config.name = getGeneralRecognizerName();
      config.cmvnPath = modelDir + "cmvn_train.ark";
      config.vadConfigPath = modelDir + "vad.config";
      config.decodeLevel = 2;
      config.enableCache = false;
      config.enableRescore = true;
      config.confidenceModelPath = getConfidenceModelPath();

      ProcessorConfig processorConfig = new ProcessorConfig();
      processorConfig.processors = new String[1];
      processorConfig.processors[0] = getSemanticProcessorName();
      config.processorConfig = processorConfig;
      models.put(config.name, new SpeechRecognizerModel(config));
      Logger.info("[SpeechSDK]OfflineModelManager","getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
      Logger.info("[SpeechSDK]OfflineModelManager","==================" + getGeneralRecognizerName() + " Loaded================");
    }
  }

  /**
   * Throws RuntimeException if contacts.fst is missing, which happens when compileContactsGrammar
   * has not succeeded.
   */
  public void loadContactsModel() {
    // Disable in global rom.
    if (SpeechConfig.isGlobalRom()) {
      return;
    }
    synchronized(modelLock) {
      RecognizerConfig config = new RecognizerConfig();
      String graphPath = modelDir + "contacts.fst";
      String wordSymbolPath = modelDir + "contacts.words.symb";
      String nnetType = getNnetType();
      String nnetConfigPath = modelDir + "nnet_config";

      config.modelPath = getFinalModelPath();

      DecoderResource decoderResource = new DecoderResource();
      decoderResource.graphPath = graphPath;
      if (!new File(graphPath).exists()) {
        throw new RuntimeException(graphPath+"not exist!");
      }

      decoderResource.resourceType = "HclgDecoderResource";
      decoderResource.modelPath = getFinalModelPath();
      config.decoderResource = decoderResource;

      config.wordsSymbPath = wordSymbolPath;
      config.nnetType = nnetType;
      config.nnetConfigPath = nnetConfigPath;
      config.name = getContactRecognizerName();
      config.cmvnPath = modelDir + "cmvn_train.ark";
      config.vadConfigPath = modelDir + "vad.config";
      config.decodeLevel = 2;
      config.enableCache = false;
      config.enableRescore = true;
      config.confidenceModelPath = "";

      ProcessorConfig processorConfig = new ProcessorConfig();
      processorConfig.processors = new String[1];
      processorConfig.processors[0] = getSemanticProcessorName();
      config.processorConfig = processorConfig;
      models.put(config.name, new SpeechRecognizerModel(config));
      Logger.info("[SpeechSDK]OfflineModelManager","getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
      Logger.info("[SpeechSDK]OfflineModelManager","==================" + getContactRecognizerName() + " Loaded================");
    }
  }

  /**
   * Uses the multi-keyword nnet and VAD configs and no semantic processor. Only the word-symbol
   * file is checked before loading.
   */
  public void loadMultiKeywordModel(String multiKeywordName) {
    if (SpeechConfig.isGlobalRom()) {
      return;
    }
    synchronized(modelLock) {
      RecognizerConfig config = new RecognizerConfig();
      String graphPath = modelDir + getHclgFileName(multiKeywordName);
      String wordSymbolPath = modelDir + getWordsSymbFileName(multiKeywordName);
      String nnetType = getNnetType();
      String nnetConfigPath = modelDir + "nnet_config_multikeyword";

      config.modelPath = getFinalModelPath();

      DecoderResource decoderResource = new DecoderResource();
      decoderResource.graphPath = graphPath;
      decoderResource.resourceType = "HclgDecoderResource";
      decoderResource.modelPath = getFinalModelPath();
      config.decoderResource = decoderResource;

      config.wordsSymbPath = wordSymbolPath;
      if (!new File(wordSymbolPath).exists()) {
        throw new RuntimeException(wordSymbolPath+"not exist!");
      }

      config.nnetType = nnetType;
      config.nnetConfigPath = nnetConfigPath;
      config.name = multiKeywordName;
      config.cmvnPath = modelDir + "cmvn_train.ark";
      config.vadConfigPath = modelDir + "vad.config.multikeywords";
      config.decodeLevel = 2;
      config.enableCache = false;
      config.enableRescore = true;
      config.confidenceModelPath = "";

      models.put(config.name, new SpeechRecognizerModel(config));
      Logger.info("[SpeechSDK]OfflineModelManager","getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
      Logger.info("[SpeechSDK]OfflineModelManager","==================" + config.name + " Loaded================");
    }
  }

  /**
   * Requires both the page graph and its word-symbol file, throwing RuntimeException if either is
   * missing. The model is stored under pageName.
   */
  public void loadPageModel(String pageName) {
    // Disable in global rom.
    if (SpeechConfig.isGlobalRom()) {
      return;
    }
    synchronized(modelLock) {
      RecognizerConfig config = new RecognizerConfig();
      String graphPath = modelDir + getHclgFileName(pageName);
      String wordSymbolPath = modelDir + getWordsSymbFileName(pageName);
      String nnetType = getNnetType();
      String nnetConfigPath = modelDir + "nnet_config";

      config.modelPath = getFinalModelPath();

      DecoderResource decoderResource = new DecoderResource();
      decoderResource.graphPath = graphPath;
      if (!new File(graphPath).exists()) {
        throw new RuntimeException(graphPath+"not exist!");
      }
      decoderResource.resourceType = "HclgDecoderResource";
      decoderResource.modelPath = getFinalModelPath();
      config.decoderResource = decoderResource;

      config.wordsSymbPath = wordSymbolPath;
      if (!new File(wordSymbolPath).exists()) {
        throw new RuntimeException(wordSymbolPath+"not exist!");
      }

      config.nnetType = nnetType;
      config.nnetConfigPath = nnetConfigPath;
      config.name = pageName;
      config.cmvnPath = modelDir + "cmvn_train.ark";
      config.vadConfigPath = modelDir + "vad.config";
      config.decodeLevel = 2;
      config.enableCache = false;
      config.enableRescore = true;
      config.confidenceModelPath = getConfidenceModelPath();

      models.put(config.name, new SpeechRecognizerModel(config));
      Logger.info("[SpeechSDK]OfflineModelManager","getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
      Logger.info("[SpeechSDK]OfflineModelManager","==================" + pageName + " Loaded================");
    }
  }
}

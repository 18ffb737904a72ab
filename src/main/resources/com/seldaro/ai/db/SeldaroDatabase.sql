-- Schema of the local database (index.db). Column names follow the row classes in
-- com.seldaro.ai.db; SeldaroDatabase.Schema runs these statements one by one (each ends with ';'
-- at the end of a line). Every statement is idempotent, so migrate runs them again to add the
-- tables and indexes an older file lacks.

CREATE TABLE IF NOT EXISTS directories (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  path TEXT NOT NULL UNIQUE,
  name TEXT NOT NULL,
  lastIndexed INTEGER,
  fileCount INTEGER NOT NULL DEFAULT 0,
  bookmark BLOB
);

CREATE TABLE IF NOT EXISTS files (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  directoryId INTEGER NOT NULL REFERENCES directories(id),
  relativePath TEXT NOT NULL,
  fullPath TEXT NOT NULL,
  content TEXT,
  language TEXT,
  sizeBytes INTEGER,
  modifiedDate INTEGER,
  lastIndexed INTEGER,
  contentHash TEXT
);
CREATE INDEX IF NOT EXISTS files_directory ON files(directoryId);
CREATE INDEX IF NOT EXISTS files_full_path ON files(fullPath);

CREATE TABLE IF NOT EXISTS symbols (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  fileId INTEGER NOT NULL REFERENCES files(id),
  name TEXT NOT NULL,
  kind TEXT NOT NULL,
  lineNumber INTEGER,
  signature TEXT,
  endLine INTEGER,
  parentSymbolId INTEGER
);
CREATE INDEX IF NOT EXISTS symbols_file ON symbols(fileId);
CREATE INDEX IF NOT EXISTS symbols_name ON symbols(name);

CREATE TABLE IF NOT EXISTS chunks (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  fileId INTEGER NOT NULL REFERENCES files(id),
  symbolId INTEGER,
  kind TEXT NOT NULL,
  name TEXT,
  startLine INTEGER NOT NULL,
  endLine INTEGER NOT NULL,
  content TEXT NOT NULL,
  parentChunkId INTEGER
);
CREATE INDEX IF NOT EXISTS chunks_file ON chunks(fileId);
CREATE INDEX IF NOT EXISTS chunks_name ON chunks(name);

CREATE TABLE IF NOT EXISTS imports (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  fileId INTEGER NOT NULL REFERENCES files(id),
  importedName TEXT NOT NULL,
  importedPath TEXT,
  kind TEXT
);
CREATE INDEX IF NOT EXISTS imports_file ON imports(fileId);

CREATE TABLE IF NOT EXISTS file_dependencies (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  sourceFileId INTEGER NOT NULL REFERENCES files(id),
  targetFileId INTEGER NOT NULL REFERENCES files(id)
);
CREATE INDEX IF NOT EXISTS file_dependencies_source ON file_dependencies(sourceFileId);
CREATE INDEX IF NOT EXISTS file_dependencies_target ON file_dependencies(targetFileId);

CREATE TABLE IF NOT EXISTS cross_references (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  symbolId INTEGER NOT NULL REFERENCES symbols(id),
  referencingFileId INTEGER NOT NULL REFERENCES files(id),
  lineNumber INTEGER NOT NULL,
  context TEXT
);
CREATE INDEX IF NOT EXISTS cross_references_symbol ON cross_references(symbolId);
CREATE INDEX IF NOT EXISTS cross_references_file ON cross_references(referencingFileId);

CREATE TABLE IF NOT EXISTS type_relations (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  childSymbolId INTEGER NOT NULL REFERENCES symbols(id),
  parentName TEXT NOT NULL,
  parentSymbolId INTEGER,
  kind TEXT NOT NULL
);
CREATE INDEX IF NOT EXISTS type_relations_child ON type_relations(childSymbolId);
CREATE INDEX IF NOT EXISTS type_relations_parent ON type_relations(parentName);

CREATE TABLE IF NOT EXISTS call_edges (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  callerSymbolId INTEGER NOT NULL REFERENCES symbols(id),
  callerFileId INTEGER NOT NULL REFERENCES files(id),
  calleeName TEXT NOT NULL,
  calleeSymbolId INTEGER,
  lineNumber INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS call_edges_caller_file ON call_edges(callerFileId);
CREATE INDEX IF NOT EXISTS call_edges_callee ON call_edges(calleeName);

CREATE TABLE IF NOT EXISTS file_metrics (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  fileId INTEGER NOT NULL UNIQUE REFERENCES files(id),
  totalLines INTEGER NOT NULL,
  codeLines INTEGER NOT NULL,
  commentLines INTEGER NOT NULL,
  blankLines INTEGER NOT NULL,
  cyclomaticComplexity INTEGER NOT NULL,
  maxFunctionComplexity INTEGER NOT NULL,
  functionCount INTEGER NOT NULL,
  classCount INTEGER NOT NULL,
  avgFunctionLength REAL NOT NULL
);

CREATE TABLE IF NOT EXISTS chunk_embeddings (
  chunkId INTEGER PRIMARY KEY,
  model TEXT NOT NULL,
  dims INTEGER NOT NULL,
  vector BLOB NOT NULL,
  contentHash TEXT NOT NULL,
  updatedAt INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS kg_entities (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  kind TEXT NOT NULL,
  name TEXT NOT NULL,
  summary TEXT,
  payload TEXT,
  createdAt INTEGER NOT NULL,
  updatedAt INTEGER NOT NULL,
  origin TEXT NOT NULL DEFAULT 'local',
  remoteId TEXT,
  syncedAt INTEGER
);
CREATE INDEX IF NOT EXISTS kg_entities_kind_name ON kg_entities(kind, name);

CREATE TABLE IF NOT EXISTS kg_relations (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  fromId INTEGER NOT NULL REFERENCES kg_entities(id),
  toId INTEGER NOT NULL REFERENCES kg_entities(id),
  relation TEXT NOT NULL,
  payload TEXT,
  createdAt INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS knowledge_sync_state (
  businessId TEXT NOT NULL PRIMARY KEY,
  serverCursor TEXT,
  lastPushAt INTEGER,
  lastPullAt INTEGER
);

CREATE TABLE IF NOT EXISTS agent_runs (
  id TEXT NOT NULL PRIMARY KEY,
  title TEXT NOT NULL,
  prompt TEXT NOT NULL,
  model TEXT NOT NULL,
  providerId TEXT NOT NULL,
  status TEXT NOT NULL,
  source TEXT NOT NULL,
  startedAt INTEGER NOT NULL,
  completedAt INTEGER,
  inputTokens INTEGER NOT NULL DEFAULT 0,
  outputTokens INTEGER NOT NULL DEFAULT 0,
  costMicros INTEGER NOT NULL DEFAULT 0,
  transcriptJson TEXT,
  transcriptPath TEXT,
  editCount INTEGER NOT NULL DEFAULT 0,
  agentId TEXT,
  agentVersion TEXT
);

CREATE TABLE IF NOT EXISTS ai_model_calls (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  createdAt INTEGER NOT NULL,
  source TEXT NOT NULL,
  providerId TEXT NOT NULL,
  modelId TEXT NOT NULL,
  inputTokens INTEGER NOT NULL,
  outputTokens INTEGER NOT NULL,
  isLocal INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS ai_model_calls_created ON ai_model_calls(createdAt);

CREATE TABLE IF NOT EXISTS mcp_tool_calls (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  createdAt INTEGER NOT NULL,
  toolName TEXT NOT NULL,
  durationMs INTEGER NOT NULL,
  success INTEGER NOT NULL,
  tokenEstimate INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS mcp_tool_calls_created ON mcp_tool_calls(createdAt);

CREATE TABLE IF NOT EXISTS conversations (
  id TEXT NOT NULL PRIMARY KEY,
  title TEXT NOT NULL,
  createdAt INTEGER NOT NULL,
  updatedAt INTEGER NOT NULL,
  messageCount INTEGER NOT NULL DEFAULT 0,
  businessId TEXT NOT NULL,
  workspaceId TEXT NOT NULL,
  private_mode INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS conversation_messages (
  id TEXT NOT NULL PRIMARY KEY,
  conversationId TEXT NOT NULL,
  seq INTEGER NOT NULL,
  turnId TEXT NOT NULL,
  role TEXT NOT NULL,
  content TEXT NOT NULL,
  toolName TEXT,
  toolCallsJson TEXT,
  createdAt INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS conversation_messages_conversation ON conversation_messages(conversationId, seq);

CREATE TABLE IF NOT EXISTS message_embeddings (
  messageId TEXT NOT NULL PRIMARY KEY,
  conversationId TEXT NOT NULL,
  businessId TEXT NOT NULL,
  model TEXT NOT NULL,
  dims INTEGER NOT NULL,
  vector BLOB NOT NULL,
  contentHash TEXT NOT NULL,
  updatedAt INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS message_embeddings_conversation ON message_embeddings(conversationId);

CREATE TABLE IF NOT EXISTS message_images (
  id TEXT NOT NULL PRIMARY KEY,
  messageId TEXT NOT NULL,
  conversationId TEXT NOT NULL,
  ordinal INTEGER NOT NULL,
  mediaType TEXT NOT NULL,
  byteSize INTEGER NOT NULL,
  filePath TEXT,
  base64 TEXT,
  createdAt INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS message_images_conversation ON message_images(conversationId);

CREATE TABLE IF NOT EXISTS training_jobs (
  id TEXT NOT NULL PRIMARY KEY,
  kind TEXT NOT NULL,
  state TEXT NOT NULL,
  phase TEXT,
  name TEXT NOT NULL DEFAULT '',
  specJson TEXT,
  specHash TEXT,
  specVersion INTEGER,
  resolvedHash TEXT,
  host TEXT NOT NULL,
  backend TEXT,
  runtimeProfile TEXT,
  runDir TEXT NOT NULL,
  attempt INTEGER NOT NULL DEFAULT 1,
  stepsDone INTEGER NOT NULL DEFAULT 0,
  stepsTotal INTEGER,
  lastLoss REAL,
  lastEvalLoss REAL,
  baselineEvalLoss REAL,
  etaSeconds INTEGER,
  lastSeq INTEGER NOT NULL DEFAULT 0,
  checkpointPath TEXT,
  resumeFidelity TEXT,
  stopReason TEXT,
  parkedReason TEXT,
  failureCode TEXT,
  failureMessage TEXT,
  failureHint TEXT,
  failureRetryable INTEGER,
  outputModelIds TEXT,
  parentJobId TEXT,
  parentModelId TEXT,
  submittedBy TEXT NOT NULL DEFAULT 'ui',
  idempotencyKey TEXT,
  priority INTEGER NOT NULL DEFAULT 0,
  createdAt INTEGER NOT NULL,
  startedAt INTEGER,
  updatedAt INTEGER NOT NULL,
  finishedAt INTEGER,
  purgedAt INTEGER
);

CREATE TABLE IF NOT EXISTS training_attempts (
  jobId TEXT NOT NULL,
  attempt INTEGER NOT NULL,
  rootPid INTEGER,
  rootStartedAt INTEGER,
  workerPid INTEGER,
  resumedFrom TEXT,
  resumeFidelity TEXT,
  ingestOffset INTEGER NOT NULL DEFAULT 0,
  exitCode INTEGER,
  exitSignal INTEGER,
  endState TEXT,
  startedAt INTEGER NOT NULL,
  endedAt INTEGER,
  PRIMARY KEY (jobId, attempt)
);

CREATE TABLE IF NOT EXISTS training_metrics (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  jobId TEXT NOT NULL,
  attempt INTEGER NOT NULL,
  step INTEGER NOT NULL,
  kind TEXT NOT NULL,
  loss REAL,
  lr REAL,
  gradNorm REAL,
  tokensSeen INTEGER,
  tokPerSec REAL,
  peakMemBytes INTEGER,
  createdAt INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS training_metrics_job ON training_metrics(jobId, step);

CREATE TABLE IF NOT EXISTS training_datasets (
  id TEXT NOT NULL PRIMARY KEY,
  sha256 TEXT NOT NULL,
  path TEXT NOT NULL,
  sourceName TEXT NOT NULL,
  formatGuess TEXT,
  rows INTEGER NOT NULL,
  sizeBytes INTEGER NOT NULL,
  origin TEXT NOT NULL,
  parentIds TEXT,
  createdAt INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS local_model_lineage (
  id TEXT NOT NULL PRIMARY KEY,
  origin TEXT NOT NULL,
  kind TEXT NOT NULL,
  format TEXT NOT NULL,
  location TEXT NOT NULL,
  path TEXT NOT NULL,
  sha256 TEXT,
  sizeBytes INTEGER,
  arch TEXT,
  paramCount INTEGER,
  quant TEXT,
  ctxLen INTEGER,
  chatTemplateSha TEXT,
  baseRef TEXT,
  parentModelId TEXT,
  jobId TEXT,
  specHash TEXT,
  resolvedHash TEXT,
  datasetSha256 TEXT,
  verification TEXT,
  status TEXT NOT NULL DEFAULT 'available',
  displayName TEXT NOT NULL DEFAULT '',
  createdAt INTEGER NOT NULL,
  updatedAt INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS model_test_samples (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  modelId TEXT NOT NULL,
  compareModelId TEXT,
  jobId TEXT,
  source TEXT NOT NULL,
  promptJson TEXT NOT NULL,
  output TEXT NOT NULL,
  verdict TEXT,
  correction TEXT,
  exportedTo TEXT,
  createdAt INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS model_test_samples_model ON model_test_samples(modelId);

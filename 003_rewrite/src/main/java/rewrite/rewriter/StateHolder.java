/*
 * Uses BCEL to attach policy state to classes as pairs of private Integer fields with get,
 * getTemp, set and commit accessors, tracking generated classes in static maps shared by every
 * call. injectState either adds the fields straight to a class already in classMap, or builds (or
 * extends) a generated subclass of the named class plus an interface declaring the same accessors
 * as abstract methods. createStatefulClass builds such a subclass for a class whose superclass
 * already has one, copying that superclass's states. addState writes the fields and accessors and
 * prepends field initialization to every constructor. Calls run initialize, then setClassMap and
 * setPolicy, then the injections, and finalizeStatefuls last.
 */
package rewrite.rewriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.bcel.Const;
import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

import spox.policy.Policy;
import spox.policy.PolicyComponent.State;

/**
 * A class to hold the state fields associated with classes in a policy. A state field is an Integer
 * object containing an arbitrary value.
 */
public class StateHolder {

  /**
   * Generated subclass names: constructStatefulName turns "a.B" into
   * "security.stateful.Statefula_B".
   */
  public static final String STATEFUL_NAME_PREFIX = "security.stateful.Stateful";
  /**
   * Generated interface names: constructInterfaceName turns "a.B" into "security.state.a_BState".
   */
  public static final String INTERFACE_NAME_PREFIX = "security.state.";
  /**
   * A state named "open" gets field "InstanceStateField_open" and its twin
   * "temp_InstanceStateField_open"; accessors prepend get, getTemp, set or commit to the field
   * name.
   */
  public static final String FIELD_NAME_PREFIX = "InstanceStateField_";
  public static final String WRAPPED_OBJ_NAME = "object";

  /**
   * Keyed by the name of the class the state was requested for; the value holds the generated
   * subclass of that class.
   */
  private static HashMap<String, StateHolder> statefulMap = new HashMap<String, StateHolder>();
  /**
   * Holders for classes that got their fields directly because they were already in classMap;
   * keyed by class name and only written here.
   */
  private static HashMap<String, StateHolder> stateMap = new HashMap<String, StateHolder>();
  /**
   * Keyed by the generated interface name, so a later state on the same class adds its methods to
   * the same interface.
   */
  private static HashMap<String, ClassGen> interfaceMap = new HashMap<String, ClassGen>();
  /**
   * Classes under rewrite, keyed by name; injectState checks membership here, and
   * finalizeStatefuls adds the generated classes and interfaces.
   */
  private static HashMap<String, ClassGen> classMap = new HashMap<String, ClassGen>();
  /**
   * Supplies the full state list that injectState and createStatefulClass search; initialize does
   * not reset it.
   */
  private static Policy policy = new Policy();

  /**
   * Class that receives the fields; addState and copyConstructors change it in place.
   */
  private ClassGen cgen;
  /**
   * For a generated subclass this is the name of the class it extends, not the generated name.
   */
  private String oldClassName = null;

  /**
   * Private, so holders come only from createStatefulClass and injectState.
   */
  private StateHolder(ClassGen cgen, String oldClassName) throws UnenforceableException {
    this.cgen = cgen;
    this.oldClassName = oldClassName;
  }

  public String getOldClassName() {
    return oldClassName;
  }

  /**
   * Return a clone of the ClassGen. Clients can modify the ClassGen without affecting the original
   * one.
   */
  public ClassGen getCgen() {
    return (ClassGen) cgen.clone();
  }

  public static void setClassMap(HashMap<String, ClassGen> classMap) {
    // Keeps the caller's map itself, so later puts from finalizeStatefuls show up in the caller's
    // map until initialize swaps in a new one.
    StateHolder.classMap = classMap;
  }

  public static void setPolicy(Policy policy) {
    StateHolder.policy = policy;
  }

  public static StateHolder getStateful(String className) {
    return statefulMap.get(className);
  }

  public static boolean isStateful(String className) {
    return (statefulMap.containsKey(className));
  }

  /**
   * Returns the name of the first entry in the superclass array from Repository that already has a
   * generated stateful class, or null if there is none.
   */
  public static String getStatefulSuperclass(String typeName) {
    try {
      JavaClass superclass[] = Repository.getSuperClasses(typeName);
      String retVal = null;
      for (int i = 0; i < superclass.length && retVal == null; i++) {
        if (isStateful(superclass[i].getClassName())) {
          retVal = superclass[i].getClassName();
        }
      }
      return retVal;
    } catch (ClassNotFoundException ex) {
      // A lookup failure is reported the same way as having no stateful superclass.
      return null;
    }
  }

  /**
   * Precondition: statefulSuperclass must already be in statefulMap, since its generated class is
   * read through getStateful without a null check.
   */
  public static void createStatefulClass(String className, String statefulSuperclass)
      throws UnenforceableException, ClassNotFoundException {
    // Create the state interface if necessary
    ClassGen interfaceCgen = interfaceMap.get(constructInterfaceName(className));
    // A new interface extends the superclass's state interface; an existing one is reused
    // unchanged.
    if (interfaceCgen == null) {
      interfaceCgen =
          new ClassGen(constructInterfaceName(className), "java.lang.Object", null,
              Constants.ACC_PUBLIC | Constants.ACC_INTERFACE, new String[0]);
      interfaceCgen.addInterface(constructInterfaceName(statefulSuperclass));
    }
    interfaceMap.put(interfaceCgen.getClassName(), interfaceCgen);

    // Create the stateful class
    JavaClass jclass = Repository.lookupClass(className);
    // A final class cannot be subclassed, so no stateful subclass can be made; the interface put
    // in the map just above stays there.
    if (jclass.isFinal()) {
      throw new UnenforceableException("Cannot create instance states for final class "
          + className + ".");
    }

    // Get the states that the superclass has.
    ClassGen scgen = StateHolder.getStateful(statefulSuperclass).getCgen();
    // The subclass extends the original class, copies its modifiers and implements only the state
    // interface.
    ClassGen cgen =
        new ClassGen(constructStatefulName(className), jclass.getClassName(), null,
            jclass.getModifiers(), new String[] {interfaceCgen.getClassName()});

    ArrayList<State> stateList = new ArrayList<State>();
    // Example: field "InstanceStateField_open" gives the state name "open". The temp_ fields name
    // no state.
    for (int i = 0; i < scgen.getFields().length; i++) {
      // get the state by taking the field name and stripping off the prefix
      String fullname = scgen.getFields()[i].getName();
      if (fullname.startsWith(FIELD_NAME_PREFIX)) {
        // Each name is looked up against the whole policy state list to get back the full State,
        // including its start value.
        stateList.add(Policy.getStateByName(fullname.substring(FIELD_NAME_PREFIX.length()),
            policy.getData().state));
      }
    }

    // copyConstructors must run before addState, because addState prepends initialization only to
    // constructors already present in cgen.
    StateHolder stateHolder = new StateHolder(cgen, className);
    stateHolder.copyConstructors(jclass);
    stateHolder.addState(stateList);
    statefulMap.put(className, stateHolder);
  }

  public static String constructStatefulName(String className) {
    return STATEFUL_NAME_PREFIX + className.replace('.', '_');
  }

  public static String constructInterfaceName(String className) {
    return INTERFACE_NAME_PREFIX + className.replace(".", "_") + "State";
  }

  /**
   * classMap becomes a fresh map here, which breaks its link to any map given to setClassMap;
   * policy is kept.
   */
  public static void initialize() {
    statefulMap = new HashMap<String, StateHolder>();
    stateMap = new HashMap<String, StateHolder>();
    classMap = new HashMap<String, ClassGen>();
    interfaceMap = new HashMap<String, ClassGen>();
  }

  /**
   * Add the classes from the statefulMap and the interfaceMap to the class map. Note: this method
   * should be called after all states have been injected because the state fields must be added to
   * the constructors in the injectState call.
   */
  public static void finalizeStatefuls() {
    // Each entry is keyed by the generated subclass name from getCgen, not by the original class
    // name used in statefulMap.
    for (Iterator<StateHolder> iter = statefulMap.values().iterator(); iter.hasNext();) {
      ClassGen cgen = iter.next().getCgen();
      classMap.put(cgen.getClassName(), cgen);
    }
    // Interfaces are keyed by their own names; putAll overwrites any same-named entry already
    // there.
    classMap.putAll(interfaceMap);
  }

  /**
   * Adds one state to className and returns the holder whose class now carries it, either the
   * class from classMap or its generated subclass.
   */
  public static StateHolder injectState(String className, State state)
      throws UnenforceableException, ClassNotFoundException {
    StateHolder stateHolder = null;
    ArrayList<State> stateList = new ArrayList<State>();
    stateList.add(state);
    // The class is in the class map, so add the state to it directly
    if (classMap.containsKey(className)) {
      // The ClassGen from classMap is changed in place with no interface; each call makes a new
      // holder that replaces the stateMap entry.
      stateHolder = new StateHolder(classMap.get(className), className);
      stateHolder.addState(stateList);
      stateMap.put(className, stateHolder);
    } else {
      // Create the stateful class unless it already exists. Every state, a later one on the same
      // class too, adds its accessors to the class's interface.
      JavaClass jclass = Repository.lookupClass(className);
      String lowestSuperclassName = null;
      // Only on the first injection for this class are inherited states gathered; later calls add
      // just the new state.
      if (!statefulMap.containsKey(className)) {
        JavaClass[] superclassArray = jclass.getSuperClasses();
        State[] stateArray = policy.getData().state.toArray(new State[0]);

        // Find all superclasses of the state class in the list
        String highestSuperclassName = null;
        int highestSuperclassIndex = -1;
        // Example: superclasses [P, Q] with policy states on Q then P: Q at index 1 sets lowest to
        // 1 and its name; P at index 0 sets lowest to 0 and the name to P; a further Q state
        // leaves P because 1 is not the minimum.
        int lowestSuperclassIndex = superclassArray.length;
        for (int i = 0; i < stateArray.length; i++) {
          for (int j = 0; j < superclassArray.length; j++) {
            // We have found a superclass
            if (stateArray[i].objName.equals(superclassArray[j].getClassName())) {
              // Track the highest superclass
              highestSuperclassIndex = Math.max(j, highestSuperclassIndex);
              if (j == highestSuperclassIndex) {
                highestSuperclassName = stateArray[i].objName;
              }
              // We have a lower superclass, use the lower interface
              lowestSuperclassIndex = Math.min(j, lowestSuperclassIndex);
              if (j == lowestSuperclassIndex) {
                lowestSuperclassName = stateArray[i].objName;
              }
              // Every policy state declared on any superclass is copied into this class's fields.
              stateList.add(stateArray[i]);
            }
          }
        }
      }

      // Create the interface and add the state field accessors
      ClassGen interfaceCgen = interfaceMap.get(constructInterfaceName(className));
      if (interfaceCgen == null) {
        interfaceCgen =
            new ClassGen(constructInterfaceName(className), "java.lang.Object", null,
                Constants.ACC_PUBLIC | Constants.ACC_INTERFACE, new String[0]);
        // More than one entry means some superclass state matched, which always set
        // lowestSuperclassName, so the interface extends the state interface of the matched
        // superclass at the lowest array index.
        if (stateList.size() > 1) {
          interfaceCgen.addInterface(constructInterfaceName(lowestSuperclassName));
        }
      }
      // Setup get method
      MethodGen interfaceMethod =
          new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_ABSTRACT,
              Type.getType(Integer.class), new Type[0], new String[0], "get" + FIELD_NAME_PREFIX
                  + state.name, interfaceCgen.getClassName(), new InstructionList(),
              interfaceCgen.getConstantPool());
      // An abstract method carries no code, so locals are removed and the instruction list is
      // cleared before getMethod.
      interfaceMethod.removeLocalVariables();
      interfaceMethod.setInstructionList(null);
      interfaceCgen.addMethod(interfaceMethod.getMethod());
      // Setup getTemp method
      interfaceMethod =
          new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_ABSTRACT,
              Type.getType(Integer.class), new Type[0], new String[0], "getTemp" + FIELD_NAME_PREFIX
                  + state.name, interfaceCgen.getClassName(), new InstructionList(),
              interfaceCgen.getConstantPool());
      interfaceMethod.removeLocalVariables();
      interfaceMethod.setInstructionList(null);
      interfaceCgen.addMethod(interfaceMethod.getMethod());
      // Setup set method
      interfaceMethod =
          new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_ABSTRACT, Type.VOID,
              new Type[] {Type.getType(Integer.class)}, null, "set" + FIELD_NAME_PREFIX
                  + state.name, interfaceCgen.getClassName(), new InstructionList(),
              interfaceCgen.getConstantPool());
      interfaceMethod.removeLocalVariables();
      interfaceMethod.setInstructionList(null);
      interfaceCgen.addMethod(interfaceMethod.getMethod());
      // The map holds this same ClassGen object, so the commit method added below still ends up in
      // the stored interface.
      interfaceMap.put(interfaceCgen.getClassName(), interfaceCgen);
      // Setup commit method
      interfaceMethod =
          new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_ABSTRACT, Type.VOID,
              new Type[0], new String[0], "commit" + FIELD_NAME_PREFIX + state.name,
              interfaceCgen.getClassName(), new InstructionList(), interfaceCgen.getConstantPool());
      interfaceMethod.removeLocalVariables();
      interfaceMethod.setInstructionList(null);
      interfaceCgen.addMethod(interfaceMethod.getMethod());

      // This check runs after the interface has already been registered.
      if (jclass.isFinal()) {
        throw new UnenforceableException("Cannot create instance states for final class "
            + className + ".");
      }

      // The first injection builds the subclass with copied constructors; later ones reuse the
      // stored holder and add only the new state.
      if (!statefulMap.containsKey(className)) {
        ClassGen cgen =
            new ClassGen(constructStatefulName(className), jclass.getClassName(), null,
                jclass.getModifiers(), new String[] {interfaceCgen.getClassName()});

        stateHolder = new StateHolder(cgen, className);
        stateHolder.copyConstructors(jclass);
      } else {
        stateHolder = statefulMap.get(className);
      }
      stateHolder.addState(stateList);
      statefulMap.put(className, stateHolder);
    }
    return stateHolder;
  }

  /**
   * For each constructor of the superclass, adds a constructor with the same access flags and
   * arguments that only forwards them to that superclass constructor.
   */
  private void copyConstructors(JavaClass superclass) throws UnenforceableException,
      ClassNotFoundException {
    InstructionList ilist = new InstructionList();
    ConstantPoolGen cpgen = cgen.getConstantPool();
    InstructionFactory ifact = new InstructionFactory(cpgen);

    // Create constructors to match constructors from the superclass
    Method[] methodArray = superclass.getMethods();
    for (int i = 0; i < methodArray.length; i++) {
      // Find all constructors
      if (methodArray[i].getName().equals(Constants.CONSTRUCTOR_NAME)) {
        ilist = new InstructionList();
        ilist.append(InstructionFactory.ALOAD_0);

        // Load the arguments; long and double take two local slots
        int slot = 1;
        for (int j = 0; j < methodArray[i].getArgumentTypes().length; j++) {
          ilist.append(InstructionFactory.createLoad(methodArray[i].getArgumentTypes()[j], slot));
          slot += methodArray[i].getArgumentTypes()[j].getSize();
        }

        // Invoke the parent's constructor
        ilist.append(ifact.createInvoke(superclass.getClassName(), Constants.CONSTRUCTOR_NAME,
            methodArray[i].getReturnType(), methodArray[i].getArgumentTypes(),
            Constants.INVOKESPECIAL));
        ilist.append(InstructionFactory.RETURN);

        // Add the constructor to the ClassGen
        MethodGen mg =
            new MethodGen(methodArray[i].getAccessFlags(), methodArray[i].getReturnType(),
                methodArray[i].getArgumentTypes(), null, Constants.CONSTRUCTOR_NAME,
                cgen.getClassName(), ilist, cpgen);
        // Max stack and locals must be computed from the new code before getMethod builds the
        // method.
        mg.setMaxLocals();
        mg.setMaxStack();
        mg.stripAttributes(true);
        cgen.addMethod(mg.getMethod());
        ilist.dispose();
      }
    }
  }

  /**
   * For each state, adds the committed field and its temp twin plus four public accessors, then
   * makes every constructor set both fields to new Integer(state.start).
   */
  public void addState(ArrayList<State> stateList) throws UnenforceableException {
    InstructionFactory ifact = new InstructionFactory(cgen);
    InstructionList ilist = new InstructionList();
    InstructionList initIlist = new InstructionList();
    ConstantPoolGen cpgen = cgen.getConstantPool();
    String cname = cgen.getClassName();
    Type IntegerType = Type.getType(Integer.class);

    for (int i = 0; i < stateList.size(); i++) {
      State state = stateList.get(i);
      // Duplicate state names produce fields with the same name; no check is made here.
      FieldGen fgen = new FieldGen(Constants.ACC_PRIVATE, IntegerType, FIELD_NAME_PREFIX
          + state.name, cpgen);
      cgen.addField(fgen.getField());
      FieldGen tempFgen = new FieldGen(Constants.ACC_PRIVATE, IntegerType, "temp_"
          + FIELD_NAME_PREFIX + state.name, cpgen);
      cgen.addField(tempFgen.getField());

      // Create getField
      InstructionList getIlist = new InstructionList();
      getIlist.append(InstructionFactory.ALOAD_0);
      getIlist.append(ifact.createGetField(cname, fgen.getName(), IntegerType));
      getIlist.append(InstructionFactory.createReturn(IntegerType));
      MethodGen mgen =
          new MethodGen(Constants.ACC_PUBLIC, IntegerType, new Type[0], new String[0], "get"
              + fgen.getName(), cname, getIlist, cpgen);
      mgen.setMaxLocals();
      mgen.setMaxStack();
      mgen.stripAttributes(true);
      cgen.addMethod(mgen.getMethod());

      // Create getTemp
      InstructionList getTempIlist = new InstructionList();
      getTempIlist.append(InstructionFactory.ALOAD_0);
      getTempIlist.append(ifact.createGetField(cname, "temp_" + fgen.getName(), IntegerType));
      getTempIlist.append(InstructionFactory.createReturn(IntegerType));
      mgen =
          new MethodGen(Constants.ACC_PUBLIC, IntegerType, new Type[0], new String[0], "getTemp"
              + fgen.getName(), cname, getTempIlist, cpgen);
      mgen.setMaxLocals();
      mgen.setMaxStack();
      mgen.stripAttributes(true);
      cgen.addMethod(mgen.getMethod());

      // Create set method
      InstructionList setIlist = new InstructionList();
      // set writes only the temp field; get keeps returning the committed value until commit runs.
      setIlist.append(InstructionFactory.ALOAD_0);
      setIlist.append(InstructionFactory.ALOAD_1);
      setIlist.append(ifact.createPutField(cname, "temp_" + fgen.getName(), IntegerType));
      setIlist.append(InstructionFactory.RETURN);
      mgen =
          new MethodGen(Constants.ACC_PUBLIC, Type.VOID, new Type[] {IntegerType}, null, "set"
              + fgen.getName(), cname, setIlist, cpgen);
      mgen.setMaxLocals();
      mgen.setMaxStack();
      mgen.stripAttributes(true);
      cgen.addMethod(mgen.getMethod());

      // Create commit method
      InstructionList commitIlist = new InstructionList();
      // Stack: this, this; getfield replaces the top copy with the temp value; putfield stores it
      // into the committed field of this.
      commitIlist.append(InstructionFactory.ALOAD_0);
      commitIlist.append(InstructionFactory.DUP);
      commitIlist.append(ifact.createGetField(cname, "temp_" + fgen.getName(), IntegerType));
      commitIlist.append(ifact.createPutField(cname, fgen.getName(), IntegerType));
      commitIlist.append(InstructionFactory.RETURN);
      mgen =
          new MethodGen(Constants.ACC_PUBLIC, Type.VOID, new Type[0], null, "commit"
              + fgen.getName(), cname, commitIlist, cpgen);
      mgen.setMaxLocals();
      mgen.setMaxStack();
      mgen.stripAttributes(true);
      cgen.addMethod(mgen.getMethod());

      // Initialize the stateful variables
      initIlist.append(InstructionFactory.ALOAD_0); // this
      initIlist.append(ifact.createNew((ObjectType) IntegerType));
      initIlist.append(InstructionFactory.DUP);
      initIlist.append(ifact.createConstant(state.start)); // initial value
      initIlist.append(ifact.createInvoke("java.lang.Integer", Constants.CONSTRUCTOR_NAME,
          Type.VOID, new Type[] {Type.INT}, Constants.INVOKESPECIAL));
      // this.fieldName = new Integer(start)
      initIlist.append(ifact.createPutField(cname, fgen.getName(), IntegerType));

      // Also set the temporary variable
      initIlist.append(InstructionFactory.ALOAD_0); // this
      initIlist.append(ifact.createNew((ObjectType) IntegerType));
      initIlist.append(InstructionFactory.DUP);
      initIlist.append(ifact.createConstant(state.start)); // initial value
      initIlist.append(ifact.createInvoke("java.lang.Integer", Constants.CONSTRUCTOR_NAME,
          Type.VOID, new Type[] {Type.INT}, Constants.INVOKESPECIAL));
      // this.temp_fieldName = new Integer(start)
      initIlist.append(ifact.createPutField(cname, tempFgen.getName(), IntegerType));
    }

    // Add state field initialization to all the constructors
    Method[] methodArray = cgen.getMethods();
    for (int i = 0; i < methodArray.length; i++) {
      if (methodArray[i].getName().equals(Constants.CONSTRUCTOR_NAME)) {
        MethodGen mg = new MethodGen(methodArray[i], cname, cpgen);
        ilist = mg.getInstructionList();
        // The sequence is inserted at the start, before the superclass constructor call; a copy is
        // used because the same list goes into each constructor and is disposed afterwards.
        ilist.insert(initIlist.copy());
        mg.stripAttributes(true);
        // The old stack maps no longer fit the code; see below.
        mg.removeCodeAttributes();
        mg.setMaxStack();
        mg.setMaxLocals();
        // containsMethod finds the old constructor by name and signature so it is replaced, not
        // added twice.
        cgen.replaceMethod(cgen.containsMethod(mg.getName(), mg.getSignature()), mg.getMethod());
        ilist.dispose();
      }
    }
    initIlist.dispose();
    // Without stack maps, a class of version 50 is verified by type inference.
    if (cgen.getMajor() > Const.MAJOR_1_6) {
      cgen.setMajor(Const.MAJOR_1_6);
      cgen.setMinor(Const.MINOR_1_6);
    }
  }
}

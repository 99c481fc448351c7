package unnamed;

  public class ClassFileWriter {
	  
	  FieldWriter firstField;
	  FieldWriter lastField;

	  MethodWriter firstMethod;
	  MethodWriter lastMethod;
	  
	  /**
	   * The header of the generated class.
	   */
	  private int flags;
	  private int thisClassIndex;
	  private int superClassIndex;
	  private int interfaceCount;
	  private int[] interfaceIndexes;
	  
	  private int constantCount = 1;
	  /**
	   * The bytecodes of constant pool
	   */
	  final ByteWriter pool = new ByteWriter();
	  /**
	   * The array with constant poll.
	   */
      ConstantItem[] entries = new ConstantItem[256];
      /**
       * The threshold which will determine that the constant pool must be
       * rehashed.
       */
      int threshold;
	  private final ConstantItem tempItem;
	  private final ConstantItem tempItemByName;
      private final ConstantItem tempItemByType;
      int access;
      String name;
      
	  
	  public ClassFileWriter() {
		    this(0);
	  }

	  /**
	   * 构造函数
	   */
	  private ClassFileWriter(int flags) {
		  threshold = (int) (0.75 * entries.length);
		  tempItem = new ConstantItem();
		  tempItemByName = new ConstantItem();
		  tempItemByType = new ConstantItem();
	  }
	  
	  /**
	   * 类访问和属性定义
	   */
	  public void visit(int access,int flags, String name, String superName, String[] interfaces) {
		    this.access = access;
		    this.flags = flags;
		    this.thisClassIndex = newClass(name).index;
		    this.name = name;
	
		    this.superClassIndex = superName == null ? 0 : newClass(superName).index;
		    if (interfaces != null && interfaces.length > 0) {
		    	interfaceCount = interfaces.length;
		        interfaceIndexes = new int[interfaceCount];
		      for (int i = 0; i < interfaceCount; ++i) {
		        interfaceIndexes[i] = newClass(interfaces[i]).index;
		      }
		    }
	  }
	  
	  /**
	   * 返回class字节流
	   */
	  public byte[] toByteArray() {
		// 计算类和字段和方法大小
		int size = 24 + 2 * interfaceCount;
		    int nbFields = 0;
		    for (FieldWriter fb = firstField; fb != null; fb = fb.next) {
		      ++nbFields;
		      size += fb.size();
		    }
		    int nbMethods = 0;
		    for (MethodWriter mb = firstMethod; mb != null; mb = mb.next) {
		      ++nbMethods;
		      size += mb.size();
		    }
		    
		 // 数据总长度
		 size += pool.position;
		
		 ByteWriter out = new ByteWriter(size);
		 // 填充常量池
		 out.putInt(0xCAFEBABE).putInt(access);
		 out.putShort(constantCount).putBytes(pool.buffer, 0, pool.position);
		 
		 out.putShort(flags & ~0x60000).putShort(thisClassIndex).putShort(superClassIndex);
		 // 添加接口
		  out.putShort(interfaceCount);
		    for (int i = 0; i < interfaceCount; ++i) {
		      out.putShort(interfaceIndexes[i]);
		    }
		    // 添加变量
		  out.putShort(nbFields);
		    for (FieldWriter fb = firstField; fb != null; fb = fb.next) {
		      fb.write(out);
		    }
		    // 添加方法
		  out.putShort(nbMethods);
		    for (MethodWriter mb = firstMethod; mb != null; mb = mb.next) {
		      mb.write(out);
		    }
		    // 添加metas
		  out.putShort(0);
		return out.buffer;
	  }
	  
	  ConstantItem newConstItem(final Object cst) {
		    if (cst instanceof Integer) {
		      int val = ((Integer) cst).intValue();
		      tempItem.set(val);
		      ConstantItem result = get(tempItem);
		      if (result == null) {
		        pool.putByte(3).putInt(val);
		        result = new ConstantItem(constantCount++, tempItem);
		        put(result);
		      }
		      return result;
		    } else if (cst instanceof String) {
		      return newString((String) cst);
		    } else {
		      if (cst instanceof TypeInfo) {
		        TypeInfo type = (TypeInfo) cst;
		        return newClass(type.sort == 10 ? type.getInternalName() : type.getDescriptor());
		      }
		      throw new IllegalArgumentException("value " + cst);
		    }
	  }
	  
	  public int newUTF8(final String value) {
		    tempItem.set(1, value, null, null);
		    ConstantItem result = get(tempItem);
		    if (result == null) {
		      pool.putByte(1).putString(value);
		      result = new ConstantItem(constantCount++, tempItem);
		      put(result);
		    }
		    return result.index;
	  }
	  public ConstantItem newClass(final String value) {
		    tempItemByName.set(7, value, null, null);
		    ConstantItem result = get(tempItemByName);
		    if (result == null) {
		      pool.putByteAndShort(7, newUTF8(value));
		      result = new ConstantItem(constantCount++, tempItemByName);
		      put(result);
		    }
		    return result;
	  }
	  ConstantItem newFieldItem(final String owner, final String name, final String desc) {
		    tempItemByType.set(9, owner, name, desc);
		    ConstantItem result = get(tempItemByType);
		    if (result == null) {
		      int fieldrefIndex = newClass(owner).index;
		      int nameAndTypeIndex = newNameType(name, desc).index;
		      pool.putByteAndShort(9, fieldrefIndex).putShort(nameAndTypeIndex);
		      result = new ConstantItem(constantCount++, tempItemByType);
		      put(result);
		    }
		    return result;
	  }
	  ConstantItem newMethodItem(final String owner, final String name, final String desc, final boolean itf) {
		    int type = itf ? 11 : 10;
		    tempItemByType.set(type, owner, name, desc);
		    ConstantItem result = get(tempItemByType);
		    if (result == null) {
		      int ownerIndex = newClass(owner).index;
		      int nameAndTypeIndex = newNameType(name, desc).index;
		      pool.putByteAndShort(type, ownerIndex).putShort(nameAndTypeIndex);
		      result = new ConstantItem(constantCount++, tempItemByType);
		      put(result);
		    }
		    return result;
	  }
	  private ConstantItem newString(final String value) {
		    tempItemByName.set(8, value, null, null);
		    ConstantItem result = get(tempItemByName);
		    if (result == null) {
		      pool.putByteAndShort(8, newUTF8(value));
		      result = new ConstantItem(constantCount++, tempItemByName);
		      put(result);
		    }
		    return result;
	  }
	  public ConstantItem newNameType(final String name, final String desc) {
		    tempItemByName.set(12, name, desc, null);
		    ConstantItem result = get(tempItemByName);
		    if (result == null) {
		      int name_nb = newUTF8(name);
		      int desc_nb = newUTF8(desc);
		      pool.putByteAndShort(12, name_nb).putShort(desc_nb);
		      result = new ConstantItem(constantCount++, tempItemByName);
		      put(result);
		    }
		    return result;
	  }
	  
	  
	  private ConstantItem get(final ConstantItem key) {
		    ConstantItem i = entries[key.hash % entries.length];
		    while (i != null && (i.type != key.type || !key.isEqualTo(i))) {
		      i = i.next;
		    }
		    return i;
	  }
	  
	  private void put(final ConstantItem i) {
		    if (constantCount > threshold) {
		      int oldCapacity = entries.length;
		      int newCapacity = oldCapacity * 2 + 1;
		      ConstantItem[] newEntries = new ConstantItem[newCapacity];
		      for (int j = oldCapacity - 1; j >= 0; j--) {
		        ConstantItem icur = entries[j];
		        while (icur != null) {
		          int index = icur.hash % newEntries.length;
		          ConstantItem iNext = icur.next;
		          icur.next = newEntries[index];
		          newEntries[index] = icur;
		          icur = iNext;
		        }
		      }
		      entries = newEntries;
		      threshold = (int) (newCapacity * 0.75);
		    }
		    int index = i.hash % entries.length;
		    i.next = entries[index];
		    entries[index] = i;
	  }


	}
